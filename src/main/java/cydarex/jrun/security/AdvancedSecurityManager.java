package cydarex.jrun.security;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 *
 * JRun Advanced Java Security Manager.
 *
 * This manager allow you to setup very granular control on who can do what with the JVM.
 * You can set JRun default protections or set specific protections for each servlet.
 *
 */
public class AdvancedSecurityManager extends JRunSecurityManager
{
    /**
     * Cache of parsed comma lists, keyed by the full init-parameter name. Entries for a servlet
     * are filled lazily on first check and never refreshed, so later changes to init parameters
     * are not seen for keys already cached.
     */
    Hashtable lists;

    /**
     * Initialize servlet context security manager
     *
     */
    public void init()
    {
    	// Default lists are built once here; per-servlet lists are added lazily by the check
    	// methods. A missing parameter is stored as an empty array, never null, so later lookups
    	// can tell "cached but empty" from "not cached yet".
    	lists = new Hashtable();

    	// init lists

    	// get default protections
    	lists.put("security.default.execute.cmd", buildList(getInitParameter("security.default.execute.cmd")));
    	lists.put("security.default.loadlibrary.lib", buildList(getInitParameter("security.default.loadlibrary.lib")));
    	lists.put("security.default.readfiles", buildList(getInitParameter("security.default.readfiles")));
    	lists.put("security.default.writefiles", buildList(getInitParameter("security.default.writefiles")));
    	lists.put("security.default.deletefiles", buildList(getInitParameter("security.default.deletefiles")));
     	lists.put("security.default.networkconnect.hosts", buildList(getInitParameter("security.default.networkconnect.hosts")));
   	lists.put("security.default.networkaccept.hosts", buildList(getInitParameter("security.default.networkaccept.hosts")));
    	lists.put("security.default.networklisten.ports", buildList(getInitParameter("security.default.networklisten.ports")));
    	lists.put("security.default.denypackageaccess", buildList(getInitParameter("security.default.denypackageaccess")));
    }

    /**
     * Throws a Security Exception if a servlet does not have the permission to create a classloader.
     *
     */
    public void checkCreateClassLoader()
    {
        String servlet = getCurrentServlet();

        // system call, there is no protection!
        if (servlet == null)
        {
            return;
        }

        // get protection for this servlet or get default protection
        String action = getInitParameter("security." + servlet + ".createclassloader");
        if (action == null)
        {
            action = getInitParameter("security.default.createclassloader");
        }

        // no protection for this servlet
        if (action == null || ((action.trim()).length() == 0))
        {
            return;
        }

        // Boolean.valueOf is true only for "true" in any case, so any other text, such as "yes" or
        // "1", denies the action.
        if (!parseBoolean(action, false))
        {
            throw new SecurityException("Cannot create new classloader.");
        }
    }

    /**
    * Throws a Security Exception if a servlet does not have the permission to modify a thread.
    *
    * @param t thread
    */
    public void checkAccess(Thread t)
    {
        String servlet = getCurrentServlet();

        // system call, there is no protection!
        if (servlet == null)
        {
            return;
        }

        // get protection for this servlet or get default protection
        String action = getInitParameter("security." + servlet + ".threadaccess");
        if (action == null)
        {
            action = getInitParameter("security.default.threadaccess");
        }

        // no protection for this servlet
        if (action == null || ((action.trim()).length() == 0))
        {
            return;
        }

        if (!parseBoolean(action, false))
        {
            throw new SecurityException("Cannot modify thread.");
        }
    }

    /**
    * Throws a Security Exception if a servlet does not have the permission to modify a thread group.
    *
    * @param g thread group
    */
    public void checkAccess(ThreadGroup g)
    {
        String servlet = getCurrentServlet();

        // system call, there is no protection!
        if (servlet == null)
        {
            return;
        }

        // get protection for this servlet or get default protection
        String action = getInitParameter("security." + servlet + ".threadgroupaccess");
        if (action == null)
        {
            action = getInitParameter("security.default.threadgroupaccess");
        }

        // no protection for this servlet
        if (action == null || ((action.trim()).length() == 0))
        {
            return;
        }

        if (!parseBoolean(action, false))
        {
            throw new SecurityException("Cannot modify thread group.");
        }
    }

    /**
    * Throws a Security Exception if a servlet does not have the permission to halt java virtual machine (jvm).
    *
    * @param status exit status
    */
    public void checkExit(int status)
    {
        String servlet = getCurrentServlet();

        // system call, there is no protection!
        if (servlet == null)
        {
            return;
        }

        // get protection for this servlet or get default protection
        String action = getInitParameter("security." + servlet + ".exit");
        if (action == null)
        {
            action = getInitParameter("security.default.exit");
        }

        // no protection for this servlet
        if (action == null || ((action.trim()).length() == 0))
        {
            return;
        }

        if (!parseBoolean(action, false))
        {
            throw new SecurityException("Cannot halt Java Virtual Machine.");
        }
    }

    /**
    * Throws a Security Exception if a servlet does not have the permission to execute a command.
    *
    * @param cmd command to execute
    */
    public void checkExec(String cmd)
    {
        String servlet = getCurrentServlet();

        // system call, there is no protection!
        if (servlet == null)
        {
            return;
        }
        // get protection for this servlet or get default protection
        String action = getInitParameter("security." + servlet + ".execute");
        if (action == null)
        {
            action = getInitParameter("security.default.execute");
        }

        // no protection for this servlet
        if (action == null || ((action.trim()).length() == 0))
        {
            return;
        }

        // The boolean flag is checked first; the command list is consulted only when the flag is
        // true.
        if (!parseBoolean(action, false))
        {
            throw new SecurityException("Cannot create new process '" + cmd + "'.");
        }

        String lstCmd[] = (String[]) lists.get("security." + servlet + ".execute.cmd");
        // get command list for this servlet or get default command list
        if (lstCmd == null)
        {
            // Caching the result even when it is empty means the init parameter is read only once
            // per servlet. An empty cached list then falls through to the default list below.
            lists.put("security." + servlet + ".execute.cmd", lstCmd = buildList(getInitParameter("security." + servlet + ".execute.cmd")));
        }

        // An empty per-servlet list means "use the defaults", so a servlet cannot narrow itself to
        // "no commands at all" with an empty list.
        if (lstCmd == null || lstCmd.length == 0)
        {
            lstCmd = (String[]) lists.get("security.default.execute.cmd");
        }

        // no protection for this servlet
        if (lstCmd == null || lstCmd.length == 0)
        {
            return;
        }

        // Separators and case are normalised the same way buildList normalises list entries;
        // without this, "C:/bin/x" would never equal a listed "c:\bin\x". Matching is exact, so
        // the full command string, arguments included, must appear in the list.
        cmd = cmd.replace('\\', File.separatorChar).replace('/', File.separatorChar);

        boolean bFound = false;
        cmd = cmd.toLowerCase();
        for (int i=0; i<lstCmd.length; i++)
        {
            if (cmd.equals(lstCmd[i]))
            {
                bFound = true;
                break;
            }
        }

        if (!bFound)
        {
            throw new SecurityException("Cannot create new process '" + cmd + "'.");
        }
    }

    /**
    * Throws a Security Exception if a servlet does not have the permission to load a dynamic library.
    *
    * @param library name of the dynamic library to load
    */
    public void checkLink(String library)
    {
        String servlet = getCurrentServlet();

        // system call, there is no protection!
        if (servlet == null)
        {
            return;
        }
        // get protection for this servlet or get default protection
        String action = getInitParameter("security." + servlet + ".loadlibrary");
        if (action == null)
        {
            action = getInitParameter("security.default.loadlibrary");
        }

        // no protection for this servlet
        if (action == null || ((action.trim()).length() == 0))
        {
            return;
        }

        if (!parseBoolean(action, false))
        {
            throw new SecurityException("Cannot load dynamic library '" + library + "'.");
        }

        String lstLib[] = (String[]) lists.get("security." + servlet + ".loadlibrary.lib");
        // get command library list for this servlet or get default command library list
        if (lstLib == null)
        {
            lists.put("security." + servlet + ".loadlibrary.lib", lstLib = buildList(getInitParameter("security." + servlet + ".loadlibrary.lib")));
        }

        if (lstLib == null || lstLib.length == 0)
        {
            lstLib = (String[]) lists.get("security.default.loadlibrary.lib");
        }

        // no protection for this servlet
        if (lstLib == null || lstLib.length == 0)
        {
            return;
        }

        // Same normalisation as the list entries so that equals compares like with like.
        library = library.replace('\\', File.separatorChar).replace('/', File.separatorChar);

        boolean bFound = false;
        library = library.toLowerCase();
        for (int i=0; i<lstLib.length; i++)
        {
            if (library.equals(lstLib[i]))
            {
                bFound = true;
                break;
            }
        }

        if (!bFound)
        {
            throw new SecurityException("Cannot load dynamic library '" + library + "'.");
        }
    }

    /**
    * Throws a Security Exception if a servlet does not have the permission to read a file.
    *
    * @param file file to read
    */
    public void checkRead(String file)
    {
        String servlet = getCurrentServlet();

        // system call, there is no protection!
        if (servlet == null)
        {
            return;
        }

        // File checks have no on/off flag: only the list matters, and with no per-servlet or
        // default list every path is allowed.
        String lstFiles[] = (String[]) lists.get("security." + servlet + ".readfiles");

        // get files list for this servlet or get default files list
        if (lstFiles == null)
        {
            lists.put("security." + servlet + ".readfiles", lstFiles = buildList(getInitParameter("security." + servlet + ".readfiles")));
        }

        if (lstFiles == null || lstFiles.length == 0)
        {
            lstFiles = (String[]) lists.get("security.default.readfiles");
        }

        // no protection for this servlet
        if (lstFiles == null || lstFiles.length == 0)
        {
            return;
        }

        // Canonicalising first resolves "..", "." and symbolic links before the prefix test, so
        // "/allowed/../etc" is compared as "/etc". If it cannot be resolved, the check throws
        // rather than allows.
        file = resolvePath(file);
        file = file.replace('\\', File.separatorChar).replace('/', File.separatorChar);

        boolean bFound = false;
        file = file.toLowerCase();
        for (int i=0; i<lstFiles.length; i++)
        {
            // Prefix match, not equality: an entry "/data" also allows "/data2/x", since no
            // separator boundary is required.
            if (file.startsWith(lstFiles[i]))
            {
                bFound = true;
                break;
            }
        }

        if (!bFound)
        {
            throw new SecurityException("Cannot read file '" + file + "'.");
        }
    }

    /**
    * Throws a Security Exception if a servlet does not have the permission to write to a file.
    *
    * @param file file to write
    */
    public void checkWrite(String file)
    {
        String servlet = getCurrentServlet();

        // system call, there is no protection!
        if (servlet == null)
        {
            return;
        }

        String lstFiles[] = (String[]) lists.get("security." + servlet + ".writefiles");

        // get files list for this servlet or get default files list
        if (lstFiles == null)
        {
            lists.put("security." + servlet + ".writefiles", lstFiles = buildList(getInitParameter("security." + servlet + ".writefiles")));
        }

        if (lstFiles == null || lstFiles.length == 0)
        {
            lstFiles = (String[]) lists.get("security.default.writefiles");
        }

        // no protection for this servlet
        if (lstFiles == null || lstFiles.length == 0)
        {
            return;
        }

        // Canonicalise before the prefix test, as in checkRead.
        file = resolvePath(file);
        file = file.replace('\\', File.separatorChar).replace('/', File.separatorChar);

        boolean bFound = false;
        file = file.toLowerCase();
        for (int i=0; i<lstFiles.length; i++)
        {
            if (file.startsWith(lstFiles[i]))
            {
                bFound = true;
                break;
            }
        }

        if (!bFound)
        {
            throw new SecurityException("Cannot write file '" + file + "'.");
        }
    }

    /**
    * Throws a Security Exception if a servlet does not have the permission to delete a file.
    *
    * @param file file to delete
    */
    public void checkDelete(String file)
    {
        String servlet = getCurrentServlet();

        // system call, there is no protection!
        if (servlet == null)
        {
            return;
        }

        String lstFiles[] = (String[]) lists.get("security." + servlet + ".deletefiles");

        // get files list for this servlet or get default files list
        if (lstFiles == null)
        {
            lists.put("security." + servlet + ".deletefiles", lstFiles = buildList(getInitParameter("security." + servlet + ".deletefiles")));
        }

        if (lstFiles == null || lstFiles.length == 0)
        {
            lstFiles = (String[]) lists.get("security.default.deletefiles");
        }

        // no protection for this servlet
        if (lstFiles == null || lstFiles.length == 0)
        {
            return;
        }

        // Canonicalise before the prefix test, as in checkRead.
        file = resolvePath(file);
        file = file.replace('\\', File.separatorChar).replace('/', File.separatorChar);

        boolean bFound = false;
        file = file.toLowerCase();
        for (int i=0; i<lstFiles.length; i++)
        {
            if (file.startsWith(lstFiles[i]))
            {
                bFound = true;
                break;
            }
        }

        if (!bFound)
        {
            throw new SecurityException("Cannot delete file '" + file + "'.");
        }
    }

    /**
    * Throws a Security Exception if a servlet does not have the permission to create
    * a network socket connection to the specified host/port.
    *
    * @param host target host
    * @param port port number
    */
    public void checkConnect(String host, int port)
    {
        String servlet = getCurrentServlet();

        // system call, there is no protection!
        if (servlet == null)
        {
            return;
        }

        // get protection for this servlet or get default protection
        String action = getInitParameter("security." + servlet + ".networkconnect");
        if (action == null)
        {
            action = getInitParameter("security.default.networkconnect");
        }

        // no protection for this servlet
        if (action == null || ((action.trim()).length() == 0))
        {
            return;
        }

        if (!parseBoolean(action, false))
        {
            throw new SecurityException("Cannot create socket connection to '" + host + "'.");
        }

        String lstHosts[] = (String[]) lists.get("security." + servlet + ".networkconnect.hosts");
        // get hosts list for this servlet or get default hosts list
        if (lstHosts == null)
        {
            lists.put("security." + servlet + ".networkconnect.hosts", lstHosts = buildList(getInitParameter("security." + servlet + ".networkconnect.hosts")));
        }

        if (lstHosts == null || lstHosts.length == 0)
        {
            lstHosts = (String[]) lists.get("security.default.networkconnect.hosts");
        }

        // no protection for this servlet
        if (lstHosts == null || lstHosts.length == 0)
        {
            return;
        }

        boolean bFound = false;
        // Entries must be written as "host:port", e.g. "example.com:80". The host is compared as
        // passed in, so a name and its IP address are different entries.
        String hostPort = host + ":" + port;
        hostPort = hostPort.toLowerCase();
        for (int i=0; i<lstHosts.length; i++)
        {
            if (hostPort.equals(lstHosts[i]))
            {
                bFound = true;
                break;
            }
        }

        if (!bFound)
        {
            throw new SecurityException("Cannot create socket connection to '" + host + "'.");
        }
    }

    /**
    * Throws a Security Exception if a servlet does not have the permission to accept
    * a network socket connection from the specified host/port.
    *
    * @param host target host
    * @param port port number
    */
    public void checkAccept(String host, int port)
    {
        String servlet = getCurrentServlet();

        // system call, there is no protection!
        if (servlet == null)
        {
            return;
        }

        // get protection for this servlet or get default protection
        String action = getInitParameter("security." + servlet + ".networkaccept");
        if (action == null)
        {
            action = getInitParameter("security.default.networkaccept");
        }

        // no protection for this servlet
        if (action == null || ((action.trim()).length() == 0))
        {
            return;
        }

        if (!parseBoolean(action, false))
        {
            throw new SecurityException("Cannot accept socket connections from '" + host + "'.");
        }

        String lstHosts[] = (String[]) lists.get("security." + servlet + ".networkaccept.hosts");
        // get hosts list for this servlet or get default hosts list
        if (lstHosts == null)
        {
            lists.put("security." + servlet + ".networkaccept.hosts", lstHosts = buildList(getInitParameter("security." + servlet + ".networkaccept.hosts")));
        }

        if (lstHosts == null || lstHosts.length == 0)
        {
            lstHosts = (String[]) lists.get("security.default.networkaccept.hosts");
        }

        // no protection for this servlet
        if (lstHosts == null || lstHosts.length == 0)
        {
            return;
        }

        boolean bFound = false;
        String hostPort = host + ":" + port;
        hostPort = hostPort.toLowerCase();
        for (int i=0; i<lstHosts.length; i++)
        {
            if (hostPort.equals(lstHosts[i]))
            {
                bFound = true;
                break;
            }
        }

        if (!bFound)
        {
            throw new SecurityException("Cannot accept socket connections from '" + host + "'.");
        }
    }

    /**
    * Throws a Security Exception if a servlet does not have the permission to listen on
    * a network port.
    *
    * @param port port number
    */
    public void checkListen(int port)
    {
        String servlet = getCurrentServlet();

        // system call, there is no protection!
        if (servlet == null)
        {
            return;
        }

        // get protection for this servlet or get default protection
        String action = getInitParameter("security." + servlet + ".networklisten");
        if (action == null)
        {
            action = getInitParameter("security.default.networklisten");
        }

        // no protection for this servlet
        if (action == null || ((action.trim()).length() == 0))
        {
            return;
        }

        if (!parseBoolean(action, false))
        {
            throw new SecurityException("Cannot accept socket connections on port '" + port + "'.");
        }

        String lstPorts[] = (String[]) lists.get("security." + servlet + ".networklisten.ports");
        // get ports list for this servlet or get default ports list
        if (lstPorts == null)
        {
            lists.put("security." + servlet + ".networklisten.ports", lstPorts = buildList(getInitParameter("security." + servlet + ".networklisten.ports")));
        }

        if (lstPorts == null || lstPorts.length == 0)
        {
            lstPorts = (String[]) lists.get("security.default.networklisten.ports");
        }

        // no protection for this servlet
        if (lstPorts == null || lstPorts.length == 0)
        {
            return;
        }

        boolean bFound = false;
        // Compared as decimal text, so an entry " 80" with a space or "080" never matches port 80.
        // buildList does not trim tokens.
        String strPort = "" + port;
        for (int i=0; i<lstPorts.length; i++)
        {
            if (strPort.equals(lstPorts[i]))
            {
                bFound = true;
                break;
            }
        }

        if (!bFound)
        {
            throw new SecurityException("Cannot accept socket connections on port '" + port + "'.");
        }
    }

    /**
    * Throws a Security Exception if a servlet does not have the permission to do IP multicasting.
    *
    * @param maddr ip address
    */
    public void checkMulticast(InetAddress maddr)
    {
        String servlet = getCurrentServlet();

        // system call, there is no protection!
        if (servlet == null)
        {
            return;
        }

        // get protection for this servlet or get default protection
        String action = getInitParameter("security." + servlet + ".networkmulticast");
        if (action == null)
        {
            action = getInitParameter("security.default.networkmulticast");
        }

        // no protection for this servlet
        if (action == null || ((action.trim()).length() == 0))
        {
            return;
        }

        if (!parseBoolean(action, false))
        {
            throw new SecurityException("Cannot use IP multicasting.");
        }
    }

    /**
    * Throws a Security Exception if a servlet does not have the permission to write the properties system.
    */
    public void checkPropertiesAccess()
    {
        String servlet = getCurrentServlet();

        // system call, there is no protection!
        if (servlet == null)
        {
            return;
        }

        // get protection for this servlet or get default protection
        String action = getInitParameter("security." + servlet + ".writesystemproperties");
        if (action == null)
        {
            action = getInitParameter("security.default.writesystemproperties");
        }

        // no protection for this servlet
        if (action == null || ((action.trim()).length() == 0))
        {
            return;
        }

        if (!parseBoolean(action, false))
        {
            throw new SecurityException("Cannot write system properties.");
        }
    }

    /**
    * Throws a Security Exception if a servlet does not have the permission to read the properties system.
    *
    * @param key property key
    */
    public void checkPropertyAccess(String key)
    {
        String servlet = getCurrentServlet();

        // system call, there is no protection!
        if (servlet == null)
        {
            return;
        }

        // get protection for this servlet or get default protection
        String action = getInitParameter("security." + servlet + ".readsystemproperties");
        if (action == null)
        {
            action = getInitParameter("security.default.readsystemproperties");
        }

        // no protection for this servlet
        if (action == null || ((action.trim()).length() == 0))
        {
            return;
        }

        if (!parseBoolean(action, false))
        {
            throw new SecurityException("Cannot read system properties.");
        }
    }

    /**
    * Throws a Security Exception if a servlet does not have the permission to print.
    *
    */
    public void checkPrintJobAccess()
    {
        String servlet = getCurrentServlet();

        // system call, there is no protection!
        if (servlet == null)
        {
            return;
        }

        // get protection for this servlet or get default protection
        String action = getInitParameter("security." + servlet + ".print");
        if (action == null)
        {
            action = getInitParameter("security.default.print");
        }

        // no protection for this servlet
        if (action == null || ((action.trim()).length() == 0))
        {
            return;
        }

        if (!parseBoolean(action, false))
        {
            throw new SecurityException("Cannot initiate a print job request.");
        }
    }

    /**
    * Throws a Security Exception if a servlet does not have the permission to access to a package.
    *
    * @param pkg package
    */
    public void checkPackageDefinition(String pkg)
    {
        String servlet = getCurrentServlet();

        // system call, there is no protection!
        if (servlet == null)
        {
            return;
        }

        // This list is a deny list, unlike the others: a match throws and no match allows.
        String lstPackages[] = (String[]) lists.get("security." + servlet + ".denypackageaccess");

        // get packages list for this servlet or get default package list
        if (lstPackages == null)
        {
            lists.put("security." + servlet + ".denypackageaccess", lstPackages = buildList(getInitParameter("security." + servlet + ".denypackageaccess")));
        }

        if (lstPackages == null || lstPackages.length == 0)
        {
            lstPackages = (String[]) lists.get("security.default.denypackageaccess");
        }

        // no protection for this servlet
        if (lstPackages == null || lstPackages.length == 0)
        {
            return;
        }

        boolean bFound = false;
        for (int i=0; i<lstPackages.length; i++)
        {
            // Case-sensitive prefix test against lower-cased entries, so an entry only matches
            // package names written in lower case. An entry "java" also blocks "javax.".
            if (pkg.startsWith(lstPackages[i]))
            {
                bFound = true;
                break;
            }
        }

        if (bFound)
        {
            throw new SecurityException("Cannot access the package '" + pkg + "'.");
        }
    }

    /**
     * Returns the canonical form of a path. Failure becomes a SecurityException, so an
     * unresolvable path is denied.
     */
    private String resolvePath(String file)
    {
        try
        {
            return new File(file).getCanonicalPath();
        }
        catch (IOException e)
        {
            throw new SecurityException("Cannot resolve file '" + file + "'.");
        }
    }

    /**
     * Splits a comma list into entries, with each entry's separators changed to the platform
     * separator and lower-cased. Returns an empty array, never null, for null, "" or ",,". Tokens
     * are not trimmed, so "a, b" gives " b" with a leading space, which never matches.
     */
    private String[] buildList(String l)
    {
        if (l == null)
        {
            return new String[0];
        }

        StringTokenizer token = new StringTokenizer(l, ",");
        int nbToken = token.countTokens();
        if (nbToken == 0)
        {
            return new String[0];
        }

        String lst[] = new String[nbToken];
        for (int i=0; i<nbToken; i++)
        {
            lst[i] = token.nextToken();
            lst[i] = lst[i].replace('\\', File.separatorChar);
            lst[i] = lst[i].toLowerCase();
            lst[i] = lst[i].replace('/', File.separatorChar);
        }

        return lst;
    }

    /**
     * parses a boolean value.
     */
    public boolean parseBoolean(String value, boolean defaultValue)
    {
        try
        {
            return Boolean.valueOf(value.trim()).booleanValue();
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }
}
