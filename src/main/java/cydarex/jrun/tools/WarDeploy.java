package cydarex.jrun.tools;

import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.PropertiesUtil;
import cydarex.jrun.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class provides utility methods that deploy, redeploy, and remove a
 * web application to a JRun server.
 */
public class WarDeploy
{
  /** Path to WAR file. */
  public static final String WAR_PATH = "deploy.war.path";

  /** Server name. */
  public static final String SERVER_NAME = "deploy.server.name";

  /** Webapp name. */
  public static final String WEBAPP_NAME = "deploy.webapp.name";

  /** Context path */
  public static final String CONTEXT_PATH = "deploy.context.path";

  /** Webapp root directory. */
  public static final String WEBAPP_ROOTDIR = "deploy.webapp.rootdir";

  /** JRun root directory. */
  public static final String JRUN_ROOTDIR = "deploy.jrun.rootdir";

  /**
   * Message lookups with an explicit key use this bundle; the rest resolve through RB.getString
   * with a class or instance.
   */
  private static RB rb = new RB("cydarex/jrun/tools/resource");

  /**
   * Indexes matter: main and parseArgs read 0 as deploy, 1 as remove and 2 as redeploy.
   */
  private static final String[] ACTIONS = { "-deploy", "-remove", "-redeploy" };

  /**
   * Set by either constructor path; doRemove never reads it, so a remove-only instance leaves it
   * null.
   */
  WarContent _war;
  private File _deployDir;
  private File _serverPropsFile;
  private String _webappName;
  private String _contextPath;

  /** Cached WarDeploy class, looked up lazily. */
  static Class warDeployClass;

  /**
   * Leaves every field null; callers fill them through loadDeployProperties or
   * loadRemoveProperties before calling doDeploy or doRemove.
   */
  private WarDeploy()
  {
  }

  /**
   * Creates the deploy directory and resolves the server properties file at construction, so bad
   * paths fail before doDeploy runs.
   */
  WarDeploy(InputStream input, String jrunRootDir, String webappRootDir, String serverName, String webappName, String contextPath)
    throws IOException
  {
    _war = new WarFile(input, new File(webappRootDir));
    _deployDir = prepareDeployDir(webappRootDir);
    _serverPropsFile = getServerPropsFile(jrunRootDir, serverName);
    _webappName = webappName;
    _contextPath = contextPath;
  }

  /**
   * Deploy a web application (.war file) to a JRun server.
   *
   * @param deployProps Properties that define where to deploy and how.
   * @throws IOException when deploy fails.
   */
  public static void deploy(Properties deployProps)
    throws IOException
  {
    WarDeploy instance = new WarDeploy();
    instance.doDeploy(deployProps);
  }

  /**
   * Not implemented; does nothing.
   */
  public static void deploy(InputStream input, String jrunRootDir, String webappRootDir, 
                            String serverName, String webappName, String contextPath)
    throws IOException
  {
  }

  /**
   * Redeploy a web application (.war file) to a JRun server.
   * Any previous version of the web application will be removed
   * before the new version is deployed.
   *
   * @param deployProps Properties that define where to deploy and how.
   * @throws IOException when deploy fails.
   */
  public static void redeploy(Properties deployProps)
    throws IOException
  {
    // Remove runs first so that doDeploy's duplicate-name check passes; if removal throws, nothing
    // is deployed.
    WarDeploy removeInstance = new WarDeploy();
    removeInstance.doRemove(deployProps);

    // A fresh instance, since deploy needs the WAR fields that loadRemoveProperties never sets.
    WarDeploy deployInstance = new WarDeploy();
    deployInstance.doDeploy(deployProps);
  }

  /**
   * Remove a web application (.war file) from a JRun server.
   *
   * @param removeProps Properties that define which web application
   * should be removed.
   * @throws IOException when remove fails.
   */
  public static void remove(Properties removeProps)
    throws IOException
  {
    WarDeploy instance = new WarDeploy();
    instance.doRemove(removeProps);
  }

  /**
   * Commit the deploy.
   *
   * @param deployProps The properties for the deploy.
   */
  private void doDeploy(Properties deployProps)
    throws IOException
  {
    loadDeployProperties(deployProps);
    doDeploy();
  }

  /**
   * Order matters: the WAR is expanded before local.properties is rewritten, so a failed expand
   * leaves the server config untouched.
   */
  void doDeploy()
    throws IOException
  {
    // If the property 'servlet.webapps' already has the webapp,
    // throw an exception.
    Reader reader = new FileReader(_serverPropsFile);
    OrderedProperties serverProps = new OrderedProperties();
    try {
      serverProps.load(reader);
    } finally {
      reader.close();
    }

    // Check if 'servlet.webapps' already has this webapp name.
    String webappList = serverProps.getProperty("servlet.webapps");
    // A server with no webapps yet is handled as an empty list.
    if (webappList == null) {
      webappList = "";
    }

    StringTokenizer st = new StringTokenizer(webappList, ",");
    while (st.hasMoreTokens()) {
      String curWebapp = st.nextToken();
      // Entries are trimmed before comparing, so "a, b" still matches "b".
      if (curWebapp.trim().equals(_webappName)) {
        // IllegalArgumentException is unchecked, so callers catching only IOException do not see
        // it.
        throw new IllegalArgumentException(RB.getString(this, "WarDeploy.WebappAlreadyExists", _webappName));
      }
    }

    // Configure 'servlet.webapps' properly.
    if (webappList.trim().equals("")) {
      // Avoids a leading comma when the list is empty or only whitespace.
      serverProps.setProperty("servlet.webapps", _webappName);
    } else {
      serverProps.setProperty("servlet.webapps", webappList + "," + _webappName);
    }

    // Stores the canonical path so that the server config does not depend on the working
    // directory.
    serverProps.setProperty(_webappName + ".rootdir", _deployDir.getCanonicalPath());
    // The value is stored literally, braces included.
    serverProps.setProperty(_webappName + ".class", "{webapp.service-class}");

    // Configure 'webapp.mapping'.
    serverProps.setProperty("webapp.mapping." + _contextPath, _webappName);

    // If this throws, the in-memory changes above are dropped and the file keeps its old contents.
    _war.deploy();

    // Overwrites the file in full; ordering is kept by OrderedProperties.
    PrintWriter writer = new PrintWriter(new FileWriter(_serverPropsFile));
    try {
      serverProps.store(writer);
    } finally {
      writer.close();
    }
  }

  /**
   * Commit the remove.
   *
   * @param removeProps The properties for the remove.
   */
  private void doRemove(Properties removeProps)
    throws IOException
  {
    loadRemoveProperties(removeProps);
    doRemove();
  }

  /**
   * Removing a name that is not listed still rewrites the file, and drops the blank entries and
   * whitespace from the list.
   */
  void doRemove()
    throws IOException
  {
    // Load the server properties.
    Reader reader = new FileReader(_serverPropsFile);
    OrderedProperties serverProps = new OrderedProperties();
    try {
      serverProps.load(reader);
    } finally {
      reader.close();
    }

    // Remove webapp from 'servlet.webapps'.
    String webappList = serverProps.getProperty("servlet.webapps");
    if (webappList == null) {
      webappList = "";
    }
    StringTokenizer st = new StringTokenizer(webappList, ",");
    // Builds "a,b," and trims the trailing comma below; for example "a, x ,b" without x gives
    // "a,b".
    String result = "";
    while (st.hasMoreTokens()) {
      String curWebapp = st.nextToken().trim();
      if (! curWebapp.equals(_webappName)) {
        result += curWebapp + ",";
      }
    }

    if (result.endsWith(",")) {
      result = result.substring(0, result.length() - 1);
    }

    // String concatenation never gives null, so this branch is never taken.
    if (result == null) {
      result = "";
    }
    serverProps.setProperty("servlet.webapps", result);

    // Remove other JRun-related properties.
    serverProps.remove(_webappName + ".rootdir");
    serverProps.remove(_webappName + ".class");

    // Clean up 'webapp.mapping'.
    Enumeration e = serverProps.getProperties("webapp.mapping.*").propertyNames();
    while (e.hasMoreElements()) {
      String curElement = (String)e.nextElement();
      // Throws NullPointerException if a matched name has no value.
      if (serverProps.getProperty(curElement).equals(_webappName)) {
        serverProps.remove(curElement);
      }
    }

    PrintWriter writer = new PrintWriter(new FileWriter(_serverPropsFile));
    try {
      serverProps.store(writer);
    } finally {
      writer.close();
    }
  }

  /**
   * IllegalArgumentException from parsing or validation is not caught and ends the JVM with a
   * stack trace.
   */
  public static void main(String[] args)
  {
    try {
      Properties deployProps = parseArgs(args);
      // parseArgs throws first for an unknown action.
      if (args[0].equals(ACTIONS[0])) {
        deploy(deployProps);
      } else if (args[0].equals(ACTIONS[1])) {
        remove(deployProps);
      } else if (args[0].equals(ACTIONS[2])) {
        redeploy(deployProps);
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  /**
   * Combines -config files with key=value arguments. Command-line values are applied last so they
   * win over file values, then variables are expanded.
   */
  private static Properties parseArgs(String[] args)
  {
    OrderedProperties cmdLineProps = new OrderedProperties();
    OrderedProperties props = new OrderedProperties();
    int i;

    // Get the action parameter first.
    if (args.length == 0 ||
        (! args[0].equals(ACTIONS[0]) && ! args[0].equals(ACTIONS[1]))) {
      boolean matchFound = false;

      // Looks the first argument up in ACTIONS, which accepts -redeploy too.
      for (i = 0; i < ACTIONS.length && ! matchFound; i++) {
        if (args[0].equals(ACTIONS[i])) {
          matchFound = true;
        }
      }

      if (! matchFound) {
        throw new IllegalArgumentException(rb.getString("WarDeploy.BadFirstArg",
                                                        args[0]));
      }
    }

    for (i = 1; i < args.length; i++) {
      String curArg = args[i];
      // Splits at the first '=', so a value may itself contain '='; "a=b=c" gives key a and value
      // b=c.
      int equalsPos = curArg.indexOf("=");
      if (equalsPos == -1) {
        throw new IllegalArgumentException(rb.getString("WarDeploy.BadCommandLineArg",
                                                        curArg));
      }
      String key = curArg.substring(0, equalsPos);
      String value = curArg.substring(equalsPos + 1);
      // Several -config arguments are allowed; each load adds to props, and later files overwrite
      // earlier keys.
      if (key.equals("-config")) {
        File file = new File(value);
        if (!file.exists() || !file.isFile()) {
          throw new IllegalArgumentException(rb.getString("WarDeploy.BadConfigArg",
                                                          curArg));
        } else {
          try {
            Reader reader = new FileReader(file);
            props.load(reader);
            // Not closed if load throws.
            reader.close();
          } catch (IOException ioe) {
            throw new IllegalArgumentException(rb.getString("WarDeploy.BadConfigFile",
                                                            curArg));
          }
        }
      } else {
        cmdLineProps.setProperty(key, value);
      }
    }
    props.setProperties(cmdLineProps);
    PropertiesUtil.expandVariables(props);
    return props;
  }

  /**
   * A WAR path may be a packed archive file or an expanded directory; each gets its own WarContent
   * type.
   */
  private void loadDeployProperties(Properties deployProps)
    throws IOException
  {
    File warPath;

    // Get the WAR path and make sure it exists.
    String warPathStr = deployProps.getProperty(WAR_PATH);
    if (warPathStr == null) {
      throw new IllegalArgumentException(RB.getString(this, "WarDeploy.MissingRequiredProperty", WAR_PATH));
    }
    warPath = new File(warPathStr);
    if (! warPath.exists()) {
      throw new IllegalArgumentException(RB.getString(this, "WarDeploy.NoSuchWarPath", warPathStr));
    }

    // Get the value of the server name, and find the server properties file.
    String serverName = deployProps.getProperty(SERVER_NAME);
    if (serverName == null) {
      throw new IllegalArgumentException(RB.getString(this, "WarDeploy.MissingRequiredProperty", SERVER_NAME));
    }
    String jrunRootDir = deployProps.getProperty(JRUN_ROOTDIR);
    if (jrunRootDir == null) {
      // Falls back to the JVM system property of the same name.
      jrunRootDir = System.getProperty(JRUN_ROOTDIR);
    }
    if (jrunRootDir == null) {
      throw new IllegalArgumentException(RB.getString(this, "WarDeploy.MissingRequiredProperty", JRUN_ROOTDIR));
    }
    // Fails here if the server is not listed in jvms.properties or has no local.properties.
    _serverPropsFile = getServerPropsFile(jrunRootDir, serverName);

    // Get the webapp name.
    _webappName = deployProps.getProperty(WEBAPP_NAME);

    // Get the rootdir for the webapp.
    String deployDir = deployProps.getProperty(WEBAPP_ROOTDIR);
    if (deployDir == null) {
      throw new IllegalArgumentException(RB.getString(this, "WarDeploy.MissingRequiredProperty", WEBAPP_ROOTDIR));
    }
    // Creates the directory even if a later check (context path) then fails.
    _deployDir = prepareDeployDir(deployDir);

    if (warPath.isFile()) {
      _war = new WarFile(warPath, _deployDir);
    } else {
      _war = new WarDirectory(warPath, _deployDir);
    }
    // Checked last, after the deploy directory already exists on disk.
    _contextPath = deployProps.getProperty(CONTEXT_PATH);
    if (_contextPath == null) {
      throw new IllegalArgumentException(RB.getString(this, "WarDeploy.MissingRequiredProperty", CONTEXT_PATH));
    }
  }

  private void loadRemoveProperties(Properties removeProps)
    throws IOException
  {
    // Get the value of the server name, and find the server properties file.
    String serverName = removeProps.getProperty(SERVER_NAME);
    if (serverName == null) {
      throw new IllegalArgumentException(RB.getString(this, "WarDeploy.MissingRequiredProperty", SERVER_NAME));
    }
    String jrunRootDir = removeProps.getProperty(JRUN_ROOTDIR);
    if (jrunRootDir == null) {
      jrunRootDir = System.getProperty(JRUN_ROOTDIR);
    }
    if (jrunRootDir == null) {
      throw new IllegalArgumentException(RB.getString(this, "WarDeploy.MissingRequiredProperty", JRUN_ROOTDIR));
    }
    _serverPropsFile = getServerPropsFile(jrunRootDir, serverName);

    // Get the webapp name.
    _webappName = removeProps.getProperty(WEBAPP_NAME);
  }

  /**
   * Create the deploy directory if it does not exist.
   *
   * @param deployDirString Path to the deploy directory.
   * @throws IOException when the deploy directory cannot be created.
   */
  private static File prepareDeployDir(String deployDirString)
    throws IOException
  {
    File deployDir = new File(deployDirString);
    if (! deployDir.exists()) {
      // mkdirs also creates missing parents; false means nothing usable was created.
      if (! deployDir.mkdirs()) {
        // The class is looked up once and cached in warDeployClass.
        throw new IOException(RB.getString(warDeployClass == null ? (warDeployClass = classForName("cydarex.jrun.tools.WarDeploy")) : warDeployClass, 
                                           "WarDeploy.UnableToCreateDeployDir",
                                           deployDir.getAbsolutePath()));
      }
    }
    return deployDir;
  }

  /**
   * Get the name of the server's directory.
   *
   * @param serverName Name of server.
   *
   * @return Name of directory for server property file.
   */
  public static String getServerDir(String jrunRootDir, String serverName)
    throws IOException
  {
    // jvms.properties maps each server name to its server directory.
    File propsFile = new File(jrunRootDir + File.separator + 
                              "lib" + File.separator + "jvms.properties");
    if (! propsFile.exists()) {
      throw new IllegalArgumentException(RB.getString(warDeployClass == null ? (warDeployClass = classForName("cydarex.jrun.tools.WarDeploy")) : warDeployClass, 
                                                      "WarDeploy.MissingJRunJVMS",
                                                      propsFile.getAbsolutePath()));
    }
    Properties jvms = new Properties();
    InputStream is = null;
    try {
      is = new FileInputStream(propsFile);
      jvms.load(is);
    } finally {
      if (is != null) {
        is.close();
      }
    }
    // Returns null for an unknown server; getServerPropsFile turns that into an error.
    return jvms.getProperty(serverName);
  }

  /**
   * Gets the properties file to configure the server.
   *
   * @param serverName Name of server.
   *
   * @return Properties file to configure the given server.
   */
  static File getServerPropsFile(String jrunRootDir, String serverName)
    throws IOException
  {
    String serverDirName = getServerDir(jrunRootDir, serverName);
    if (serverDirName == null) {
      throw new IllegalArgumentException(RB.getString(warDeployClass == null ? (warDeployClass = classForName("cydarex.jrun.tools.WarDeploy")) : warDeployClass, 
                                                      "WarDeploy.NoSuchServer", serverName));
    }
    // The server directory comes from jvms.properties, so it may be absolute or relative to the
    // working directory.
    File propsFile = new File(serverDirName + File.separator + "local.properties");
    if (! propsFile.exists()) {
      throw new IllegalArgumentException(RB.getString(warDeployClass == null ? (warDeployClass = classForName("cydarex.jrun.tools.WarDeploy")) : warDeployClass, 
                                                      "WarDeploy.MissingServerProps",
                                                      propsFile.getAbsolutePath()));
    }
    return propsFile;
  }

  /** Utility method for Class.forName(). */
  static Class classForName(String name)
  {
    try {
      return Class.forName(name);

    } catch (ClassNotFoundException e) {
      // Turns the checked exception into an Error, so callers need no try block.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
