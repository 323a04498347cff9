/*
 * Starts the server process from the command line, or sends stop, restart and status requests to a
 * running one. main reads an optional -command and a server directory. It builds a config from the
 * arguments and another from that directory's local.properties linked to it, then sets up logging,
 * and for start creates the JvmContext held in the static jrun field. Process exit goes through
 * exitHandler, which by default logs the code and calls System.exit. Restart, status and every
 * fatal path use the numeric exit codes declared on the class.
 */
package unnamed;

import cydarex.jrun.DefaultLogger;
import cydarex.jrun.JRunExitHandler;
import cydarex.jrun.License;
import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.Service;
import cydarex.jrun.ServiceConfig;
import cydarex.jrun.control.ControlService;
import cydarex.jrun.license.JRun30License;
import cydarex.jrun.license.LicenseManager;
import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.resource.LocalFileSystem;
import cydarex.jrun.resource.ResourceNameSpace;
import cydarex.jrun.security.JRunSecurityManager;
import cydarex.jrun.servlet.BootContext;
import cydarex.jrun.servlet.JvmContext;
import cydarex.jrun.util.RB;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletException;

public class JRun
        implements JRunExitHandler {
    /**
     * Exit codes passed to exit: 5 after restart, 6 on any fatal error in main, and 7 or 8 from
     * status when a server is or is not running.
     */
    public static final int RESTART_EXIT = 5;
    public static final int FATAL_ERROR_EXIT = 6;
    public static final int STATUS_RUNNING_EXIT = 7;
    public static final int STATUS_NOT_RUNNING_EXIT = 8;
    /**
     * Set only by the start command; it stays null for other commands and for failures before it
     * is created, which tearDown and punt both allow for.
     */
    public static JvmContext jrun;
    /**
     * The default handler ends the process; setExitHandler can replace it, and a null handler
     * makes exit do nothing.
     */
    private static JRunExitHandler exitHandler = new JRun();

    public static void main(String[] args) throws IOException {
        Object owner = null;

        ServiceConfig serverConfig = null;
        try {
            int argIndex = 0;
            // With no arguments the command is start and the server directory is the working
            // directory.
            if (args.length == 0) {
                args = new String[1];
                args[0] = ".";
            }
            String command;
            if (args.length > 0 && args[argIndex].startsWith("-")) {
                command = args[argIndex++].substring(1);
            } else {
                command = "start";
            }

            // When only a command was given, a "." directory is appended: -stop becomes -stop and
            // ".", and argIndex points at the new entry.
            if (argIndex >= args.length) {
                String[] expanded = new String[2];
                expanded[0] = args[0];
                expanded[1] = ".";
                args = expanded;
                argIndex = 1;
            }

            String localPropertiesPath;
            // version and info print and return before any configuration is read, so they need no
            // server directory.
            if ("version".equalsIgnoreCase(command)) {
                RB resources = new RB("cydarex/jrun/resource");
                System.out.println(resources.getString("JRun.Version"));
                return;
            }
            if ("info".equalsIgnoreCase(command)) {
                RB resources = new RB("cydarex/jrun/resource");
                System.out.println(resources.getString("JRun.LongName"));
                System.out.println("Version " + resources.getString("JRun.Version"));
                // findJRunRoot(null) skips the config lookup and uses the jrun.rootdir system
                // property or the parent of the working directory.
                System.out.println(getEdition(findJRunRoot(null)));
                return;
            }
            String serverDir = new File(args[argIndex]).getCanonicalPath();
            String serverName = serverDir;
            // The server name is the last component of the canonical directory, so a directory
            // x/servers/default gives the name default.
            int lastSeparator = serverName.lastIndexOf(File.separatorChar);
            if (lastSeparator != -1) {
                serverName = serverName.substring(lastSeparator + 1);
            }
            serverConfig = new ServiceConfig(null, serverName, args);
            serverConfig.put("jrun.server.rootdir", serverDir);
            localPropertiesPath = serverDir + File.separator + "local.properties";
            ServiceConfig localConfig = new ServiceConfig(serverConfig, localPropertiesPath);
            localConfig.expandVariables();
            // The root is looked up after the first expansion, since it can come from
            // local.properties; it is then stored in the config and handed to the boot context.
            String rootDir = findJRunRoot(localConfig);
            localConfig.put("jrun.rootdir", rootDir);
            BootContext bootContext = new BootContext(rootDir);
            serverConfig.setServletContext(bootContext);
            localConfig.setServletContext(bootContext);
            // Expanded again now that jrun.rootdir and the boot context are in place.
            localConfig.expandVariables();
            // -debug anywhere in the arguments puts debug at the front of webapp.services unless
            // it is already listed, so web,admin becomes debug,web,admin.
            if (containsArg("-debug", args)) {
                String services = localConfig.getProperty("webapp.services");
                StringTokenizer tokenizer = new StringTokenizer(services, ",");
                boolean hasDebug = false;

                while (tokenizer.hasMoreTokens()) {
                    if (tokenizer.nextToken().equals("debug")) {
                        hasDebug = true;
                    }
                }

                if (!hasDebug) {
                    services = "debug," + services;
                }
                localConfig.setProperty("webapp.services", services);
            }
            // A loglevel from serverConfig wins; only when it is absent is local.properties
            // consulted, and that value is also copied into the boot context. With neither, the
            // default logger is left as it was.
            String logLevel = serverConfig.getInitParameter("logging.loglevel");
            if (logLevel == null) {
                String localLogLevel = localConfig.getInitParameter("logging.loglevel");
                if (localLogLevel != null) {
                    bootContext.putProperty("logging.loglevel", localLogLevel);
                    LogManager.setDefaultLogger(new DefaultLogger(localLogLevel));
                }
            } else {
                LogManager.setDefaultLogger(new DefaultLogger(logLevel));
            }

            Logger logger = LogManager.getLogger();
            logger.logDebug(RB.getString(owner, "JRunClasspath", System.getProperty("java.class.path")));

            int argNumber;
            // Arguments and all system properties are logged only when debug logging is on.
            if (logger.isDebugEnabled()) {
                for (argNumber = 0; argNumber < args.length; ++argNumber) {
                    logger.logDebug("Command line arg[" + argNumber + "]:" + args[argNumber]);
                }

                Enumeration propertyNames = System.getProperties().propertyNames();

                while (propertyNames.hasMoreElements()) {
                    String propertyName = (String) propertyNames.nextElement();
                    String propertyValue = System.getProperty(propertyName);
                    logger.logDebug("System property: " + propertyName + "=" + propertyValue);
                }
            }

            if ("start".equalsIgnoreCase(command)) {
                // A security manager of the server's, installed with -Djava.security.manager,
                // reads its security.* settings from the server's properties.
                if (System.getSecurityManager() instanceof JRunSecurityManager) {
                    ((JRunSecurityManager) System.getSecurityManager()).init(localConfig);
                }
                ResourceNameSpace rns = new LocalFileSystem();
                GlobalNameSpace.getNameSpace().bindName("/localfs", rns);
                GlobalNameSpace.getNameSpace().bindName("/system/properties", System.getProperties());

                // Assigned to the static field before init, so if init throws, the catch blocks
                // can still log through the context and destroy it.
                jrun = new JvmContext();
                LogManager.setService(jrun);
                jrun.init(localConfig);
                GlobalNameSpace.getNameSpace().bindName("/jrun-files", rns.resolveName(rootDir));

                String debug = System.getProperty("debug");
                // With the system property debug set to true in any case, the console class is
                // loaded by name and shown as a window and main returns; if loading fails, the
                // error is logged and main also returns.
                if (debug != null && debug.toLowerCase().equals("true")) {
                    try {
                        Class consoleClass = Class.forName("cydarex.jrun.test.JRunConsole");

                        Frame console = (Frame) consoleClass.newInstance();
                        console.setVisible(true);
                        return;
                    } catch (Exception e) {
                        jrun.getLogger().logError(RB.getString(owner, "ServerConsoleNotLoaded"), e);
                        return;
                    }
                }
            } else {
                if ("stop".equalsIgnoreCase(command)) {
                    // stop and restart hand the local configuration to ControlService and return
                    // without starting anything here.
                    ControlService control = new ControlService();
                    control.stop(localConfig);
                    return;
                } else if ("restart".equalsIgnoreCase(command)) {
                    ControlService control = new ControlService();
                    control.restart(localConfig);
                    return;
                } else if ("status".equalsIgnoreCase(command)) {
                    ControlService control = new ControlService();
                    // With the default handler the process ends in this branch with
                    // STATUS_RUNNING_EXIT or STATUS_NOT_RUNNING_EXIT.
                    boolean running = control.status(localConfig);
                    if (running) {
                        exit(7);
                    } else {
                        exit(8);
                    }
                } else {
                    // Any other command, such as -debug given as the first argument, is logged as
                    // invalid, and main returns without calling exit.
                    logger.logError(RB.getString(owner, "InvalidCommand", command));
                    return;
                }
            }
        } catch (ServletException e) {
            // The root cause is logged when present, so the failure behind the servlet exception
            // is shown rather than its wrapper.
            Throwable rootCause = e.getRootCause();
            if (rootCause == null) {
                rootCause = e;
            }
            punt(jrun, rootCause);
            tearDown(jrun);
            exit(6);
        } catch (NoClassDefFoundError e) {
            // Class-loading errors print the current class path to standard error and exit with 6
            // without calling tearDown.
            System.err.println(RB.getString(owner, "JRun.NoClassDefFoundError"));
            System.err.println(RB.getString(owner, "JRun.CurrentClasspath") + System.getProperty("java.class.path"));
            e.printStackTrace();
            exit(6);
        } catch (NoSuchMethodError e) {
            System.err.println(RB.getString(owner, "JRun.NoSuchMethodError"));
            System.err.println(RB.getString(owner, "JRun.CurrentClasspath") + System.getProperty("java.class.path"));
            e.printStackTrace();
            exit(6);
        } catch (Throwable e) {
            punt(jrun, e);
            tearDown(jrun);
            exit(6);
        }

    }

    private static void tearDown(Service service) {
        if (service != null) {
            service.destroy();
        }

    }

    /**
     * Does nothing when the handler was set to null, and callers then carry on; main in that case
     * simply returns.
     */
    public static void exit(int code) {
        if (exitHandler != null) {
            exitHandler.exitJRun(code);
        }

    }

    public static void restart() {
        // Needs a started server: throws IllegalStateException when jrun was never set, and
        // destroys the context before exiting with 5.
        if (jrun == null) {
            throw new IllegalStateException();
        }
        jrun.destroy();
        exit(5);
    }

    private static void punt(JvmContext context, Throwable error) {
        // Logs through the context's logger and flushes it when one exists; with no context or no
        // logger, the stack trace goes to standard error instead.
        boolean logged = false;

        Object owner = null;
        if (context != null) {
            Logger logger = context.getLogger();
            if (logger != null) {
                logger.logError(RB.getString(owner, "Aborting"), error);
                logger.flush();
                logged = true;
            }
        }

        if (!logged) {
            error.printStackTrace();
        }

    }

    private static String findJRunRoot(ServiceConfig config) throws IOException {
        // Lookup order is jrun.rootdir from the given config, then the jrun.rootdir system
        // property, then the canonical parent of the working directory, so a working directory
        // x/bin gives x.
        String rootDir = config == null ? null : config.getInitParameter("jrun.rootdir");
        if (rootDir == null) {
            rootDir = System.getProperty("jrun.rootdir");
        }
        if (rootDir == null) {
            rootDir = (new File("..")).getCanonicalPath();
        }
        return rootDir;
    }

    private static boolean containsArg(String arg, String[] args) {
        // An exact, case-sensitive match against every argument, the command included.
        for (int i = 0; i < args.length; ++i) {
            if (args[i].equals(arg)) {
                return true;
            }
        }
        return false;
    }

    public static void setExitHandler(JRunExitHandler handler) {
        exitHandler = handler;
    }

    public void exitJRun(int code) {
        // Logs the code at debug level before System.exit, which does not return.
        Logger logger = LogManager.getLogger();
        if (logger.isDebugEnabled()) {
            logger.logDebug(RB.getString(JRun.class, "ExitCode", new Integer(code)));
        }
        System.exit(code);
    }

    private static String getEdition(String rootDir) {
        // Reads lib/serial_number.properties under the root; a missing or unreadable file is
        // ignored, leaving the properties empty for LicenseManager.
        String serialPath = rootDir + File.separatorChar + "lib" + File.separatorChar + "serial_number.properties";
        Properties properties = new Properties();
        if (serialPath != null) {
            InputStream stream = null;
            try {
                stream = new FileInputStream(serialPath);
                properties.load(stream);
            } catch (IOException e) {
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        License license = LicenseManager.create(properties);

        StringBuffer buffer;

        buffer = new StringBuffer();
        // The result is one line for an invalid license. Otherwise it gives the edition name, then
        // the license type on a second line for JRun30License, then an evaluation line showing
        // days left or that the license expired when it has an expiration date.
        if (!license.isValid()) {
            buffer.append("The license is invalid! Please contact Example Software Inc. for a valid license.");
        } else {
            buffer.append(license.getEdition());
            buffer.append(" Edition");
            if (license instanceof JRun30License) {
                buffer.append(System.getProperty("line.separator"));
                buffer.append(((JRun30License) license).getLicenseType());
            }
            if (license.getExpirationDate() != License.UNLIMITED_EXPIRATION) {
                buffer.append(System.getProperty("line.separator"));
                buffer.append("Evaluation : ");
                if (license.isExpired()) {
                    buffer.append("(expired) reverting to Developer Edition");
                } else {
                    buffer.append(license.getEvalDaysLeft());
                    buffer.append(" days remaining.");
                }
            }
        }
        return buffer.toString();
    }
}
