/*
 * Command-line tool that deploys, redeploys or removes an enterprise application on a named server
 * under a root directory; the application can be an archive file or an expanded directory. deploy
 * parses the options into a queue of Action objects, then for each one builds an EarDeploy and
 * calls doEAR. doEAR reads META-INF/application.xml and hands each module to doEJB or doWAR
 * according to its tag. Web modules go through WarDeploy into a directory named by their context
 * root. EJB jars are unpacked under the server's deploy directory and handled by a property script
 * plus the Deploy tool, after checkWithinDir has vetted the target directory.
 */
package cydarex.jrun.tools;

import cydarex.ejipt.tools.Deploy;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.resource.JarResource;
import cydarex.jrun.resource.LocalDirectory;
import cydarex.jrun.resource.LocalFile;
import cydarex.jrun.resource.ResourceNameSpace;
import cydarex.jrun.resource.ResourceUtils;
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.PropertiesUtil;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.SAXReader;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EarDeploy
{

    /**
     * Long option names; longopts maps each one to the same code as its short form.
     */
    public static final String DEPLOY_EAR   = "deploy";
    public static final String REDEPLOY_EAR = "redeploy";
    public static final String REMOVE_EAR   = "remove";
    public static final String JRUN_ROOTDIR = "rootdir";
    public static final String SERVER_NAME  = "server";

    /**
     * The action codes are the short option characters themselves, so Getopt's return value can be
     * switched on directly and stored in Action; for example DEPLOY is 'd', which is 100.
     */
    public final static int DEPLOY   = (int)'d';
    public final static int REDEPLOY = (int)'r';
    public final static int REMOVE   = (int)'x';

    /**
     * Per-run settings: ear is the application whose descriptor and modules are read, rootdir and
     * server locate the server directory through WarDeploy.getServerDir, and verbose enables
     * progress messages.
     */
    private ResourceContainer ear;
    private String rootdir;
    private String server;
    private boolean verbose;

    // look for these file suffixes to figure out what kind of resource they are
    private static final String[] SUFFIXES = {".jar", ".ear", ".war"};

    /**
     * Long forms --deploy, --redeploy, --remove, --rootdir and --server each require an argument
     * and return the same code as -d, -r, -x, -j and -s.
     */
    private static final LongOpt[] longopts = {
        new LongOpt(DEPLOY_EAR,   LongOpt.REQUIRED_ARGUMENT, null, DEPLOY),
        new LongOpt(REDEPLOY_EAR, LongOpt.REQUIRED_ARGUMENT, null, REDEPLOY),
        new LongOpt(REMOVE_EAR,   LongOpt.REQUIRED_ARGUMENT, null, REMOVE),
        new LongOpt(JRUN_ROOTDIR, LongOpt.REQUIRED_ARGUMENT, null, 'j'),
        new LongOpt(SERVER_NAME,  LongOpt.REQUIRED_ARGUMENT, null, 's')
    };

    public EarDeploy(ResourceContainer ear, 
                     String rootdir, 
                     String server, 
                     boolean verbose)
    {
        this.ear     = ear;
        this.rootdir = rootdir;
        this.server  = server;
        this.verbose = verbose;
    }

    /**
     * Parses the descriptor at /META-INF/application.xml inside ear, then passes every module
     * element to doModules with the given action code; parser errors and module failures propagate
     * to the caller.
     */
    public void doEAR(int action) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder parser = dbf.newDocumentBuilder();
        Properties dtdMappings = getDtdMappings();
        // The resolver is given the DTD mappings so that DOCTYPE references in the descriptor can
        // be resolved against them.
        parser.setEntityResolver(new SAXReader(dtdMappings));

        InputStream in = ear.getResource("/META-INF/application.xml").getInputStream();
        Document doc = parser.parse(in);

        Element root = doc.getDocumentElement();
        // getChildElementData searches all descendants, so these take the first display-name and
        // description in document order; a missing description is replaced by a localized
        // placeholder in the verbose message.
        String earname = getChildElementData(root, "display-name");
        String description = getChildElementData(root, "description");
        if (verbose)
        {
            System.out.println(RB.getString(this, "EarDeploy.FoundApp", 
                                            earname, 
                                            (description == null ?
                                             RB.getString(this, "EarDeply.NoDescription") :
                                             description)));
        }

        // getElementsByTagName finds module elements at any depth, in document order, and that is
        // the order in which modules are processed.
        NodeList modules = doc.getElementsByTagName("module");
        doModules(earname, modules, action);
    }

    // Build a properties object with the dtd mappings from webapp.dtd-mapping
    private Properties getDtdMappings()
    {
        Properties dtdMappings = new Properties();
        String jrunRoot = rootdir;

        OrderedProperties props = new OrderedProperties();
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(jrunRoot + "/lib/global.properties");
            props.load(in);
            props.put("jrun.rootdir", jrunRoot);
            PropertiesUtil.expandVariables(props);
        }
        catch (Exception e) {}
        finally
        {
            if (in != null)
            {
                try { in.close(); } catch (Exception e) {}
            }
        }

        final String dtdMappingPrefix = "webapp.dtd-mapping.";
                    
        // Keeps only the keys that have the prefix and strips it: a key webapp.dtd-mapping.X with
        // value V becomes X mapped to V.
        for (Enumeration e = props.keys(); e.hasMoreElements();)
        {
            String propName = (String)e.nextElement();
            if (propName.startsWith(dtdMappingPrefix))
            {
                dtdMappings.put(propName.substring(dtdMappingPrefix.length()), 
                                 props.getProperty(propName));
            }
        }

        return dtdMappings;
    }

    /**
     * Dispatches each module on the tag of its first element child: ejb goes to doEJB, web goes to
     * doWAR, and any other tag only prints a warning to stderr and is skipped. Processing stops at
     * the first exception, and modules handled before it stay handled.
     */
    private void doModules(String earname, NodeList modules, int action) 
        throws Exception
    {
        if(verbose)
        {
            System.out.println(RB.getString(this, "EarDeploy.FoundModules", 
                                            earname, "" + modules.getLength()));
        }

        for (int i = 0; i < modules.getLength(); i++)
        {
            Element module = getChildElement((Element)modules.item(i));
            if (module.getTagName().equals("ejb"))
            {
                // The ejb element's first child node supplies the module's path inside the
                // application, so that path text must be the element's first child.
                String ejbname = module.getFirstChild().getNodeValue();
                ResourceContainer ejbresource = 
                    (ResourceContainer)ear.getResource(ejbname);
                doEJB(earname, ejbresource, action);
            }
            else if(module.getTagName().equals("web"))
            {
                String webURI = getChildElementData(module, "web-uri");

                String contextRoot = getChildElementData(module, "context-root");

                // A missing web-uri or context-root raises IllegalUsageException, which main turns
                // into the usage text and exit status 1.
                if(webURI == null)
                {
                    throw new IllegalUsageException(RB.getString(this,
                                                                 "EarDeploy.NoWebURI",
                                                                 earname));
                }

                if(contextRoot == null)
                {
                    throw new IllegalUsageException(RB.getString(this,
                                                                 "EarDeploy.NoContextRoot",
                                                                 earname));
                }


                ResourceContainer war = 
                    (ResourceContainer)ear.getResource(webURI);

                doWAR(earname, war, contextRoot, action);
            }
            else
            {
                System.err.println(RB.getString(this, "EarDeploy.ModuleNotSupported", 
                                                earname, 
                                                module.getTagName()));
            }

        }
    }

    /**
     * Deploys, removes, or removes then deploys one web module into <serverDir>/<contextroot>,
     * served at /<contextroot>; for context root shop that is serverDir/shop and the path /shop.
     * Any other action code builds the WarDeploy and then does nothing.
     */
    public void doWAR(String earname,
                      ResourceContainer war,
                      String contextroot, 
                      int action)
        throws java.io.IOException
    {
        String serverDir = WarDeploy.getServerDir(rootdir, server);
        String local = serverDir + 
            File.separator + contextroot;
        // Rejects a context root such as ../other whose canonical directory falls outside
        // serverDir, before the WarDeploy is built.
        checkWithinDir(serverDir, local);

        WarDeploy wd = new WarDeploy(war.getInputStream(),
                                     rootdir,
                                     local,
                                     server,
                                     contextroot,
                                     "/" + contextroot);
                    
        switch (action)
        {
        case DEPLOY:
            if(verbose)
            {
                System.out.println(RB.getString(this, 
                                                "EarDeploy.DeployingWAR",
                                                earname,
                                                war.getName(),
                                                local,
                                                server,
                                                ("/" + contextroot)));
            }
            wd.doDeploy();
            break;
                    
        case REDEPLOY:
            if(verbose)
            {
                System.out.println(RB.getString(this,
                                                "EarDeploy.RemovingWAR",
                                                earname, 
                                                war.getName(),
                                                server));
            }
            // Redeploy is a remove followed by a deploy on the same WarDeploy instance.
            wd.doRemove();
            if(verbose)
            {
                System.out.println(RB.getString(this, 
                                                "EarDeploy.DeployingWAR",
                                                earname,
                                                war.getName(),
                                                local,
                                                server,
                                                "/" + contextroot));
            }
            wd.doDeploy();
            break;
                    
        case REMOVE:
            if(verbose)
            {
                System.out.println(RB.getString(this,
                                                "EarDeploy.RemovingWAR",
                                                earname,
                                                war.getName(),
                                                server));
            }
            wd.doRemove();
            break;
        } // switch
    }

    /**
     * Unpacks the EJB jar first, whatever the action code, then builds a property script whose
     * first line names <serverDir>/deploy/deploy.properties. Deploy adds an append line for
     * ejipt.ejbJars, runs the script through PropertyScript.executeScript and then runs
     * Deploy.deployJars. Redeploy skips the script and only calls Deploy.redeployJars. Remove
     * prints a notice to stderr and runs a token_remove line for the jar name.
     */
    public void doEJB(String ear, ResourceContainer ejb, int action)
        throws java.io.IOException
    {
        prepareEJBDeploy(ejb);

        StringBuffer deployScript = new StringBuffer();
        String script = WarDeploy.getServerDir(rootdir, server)
            + File.separatorChar
            + "deploy"
            + File.separatorChar
            + "deploy.properties";
        deployScript.append("file " + script + "\n");

        switch (action)
        {
        case DEPLOY:
            if (verbose)
                System.out.println(RB.getString(this, "EarDeploy.DeployingEJB",
                                                ear,
                                                ejb.getName()));
            // The appended text starts with a comma, e.g. ,orders.jar for a jar named orders.jar,
            // while the remove case passes the bare name.
            deployScript.append("append ejipt.ejbJars ," 
                                + ejb.getName() + "\n");
            System.err.println("appending " + ejb.getName() + " to " + script);
            cydarex.jrun.install.PropertyScript.executeScript(ejb.getName(),
                                                        new StringReader(deployScript.toString()),
                                                              null);  
                        
            (new Deploy()).deployJars();
            break;
        case REDEPLOY:
            if (verbose)
                System.out.println(RB.getString(this, 
                                                "EarDeploy.RedeployingEJB", 
                                                ear,
                                                ejb.getName()));
            (new Deploy()).redeployJars();
            break;
        case REMOVE:
            System.err.println(RB.getString(this, 
                                            "EarDeploy.EJBRemoveNotSupported", 
                                            ear,
                                            ejb.getName()));
            deployScript.append("token_remove ejipt.ejbJars " 
                                + ejb.getName() + "\n");
            cydarex.jrun.install.PropertyScript.executeScript(ejb.getName(),
                                                  new StringReader(deployScript.toString()),
                                                              null);
                        
          break;
        }
    }

    private void prepareEJBDeploy(ResourceContainer ejb)
        throws java.io.IOException
    {
        // The target is <serverDir>/deploy/<jar name>; checkWithinDir rejects names that resolve
        // outside the deploy directory before anything is extracted.
        String deploybase = WarDeploy.getServerDir(rootdir, server) +
            File.separatorChar + "deploy";
        String deploydir = deploybase + File.separatorChar + ejb.getName();
        checkWithinDir(deploybase, deploydir);
                
        extractEJBJar(ejb, deploydir);
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the test.
     * The target must equal base or start with base plus a separator. With base /srv/app, the path
     * /srv/app/shop passes, /srv/app/../x becomes /srv/x and fails, and /srv/appx fails because
     * the prefix is /srv/app/ rather than /srv/app.
     */
    private static void checkWithinDir(String base, String path)
        throws java.io.IOException
    {
        String basePath = new File(base).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // A base that is a root directory such as / already ends with a separator, so none is
        // added.
        String prefix = basePath.endsWith(File.separator) ?
            basePath : basePath + File.separator;
        if (!target.equals(basePath) && !target.startsWith(prefix))
        {
            throw new java.io.IOException("Illegal deployment path: " + path);
        }
    }

    /**
     * Requires ejb to be a JarResource, otherwise the cast throws ClassCastException; its contents
     * are copied into deploydir through ResourceUtils.copy.
     */
    private void extractEJBJar(ResourceContainer ejb, String deploydir) 
        throws java.io.IOException
    {
        LocalFile destination = new LocalFile(new File(deploydir));
        ResourceUtils.copy(((JarResource)ejb).getJarResource(), destination);
    }

    /**
     * Collects each -d, -r or -x path as an Action in command-line order. Only after all options
     * are read does it check that a root directory and server name are known, either from -j and
     * -s or from the jrun.rootdir and jrun.server.name system properties. The actions then run one
     * after another, each with a fresh EarDeploy, and the first exception stops the rest; -h
     * prints usage and returns without running anything.
     */
    public static void deploy(String[] args)
        throws Exception
    {
        // In the option string a colon marks an option that takes an argument, so only -v and -h
        // are bare flags.
        Getopt g = new Getopt(EarDeploy.class.getName(), 
                              args, "vhj:d:r:x:s:", longopts);

        String rootdir = System.getProperty ("jrun.rootdir");
        String server = System.getProperty ("jrun.server.name");
        boolean verbose = false;
        Vector actions = new Vector();
        int c;
        while ((c = g.getopt()) != -1)
        {
            switch (c) {
            case 'v':
                verbose = true;
                break;
            case 'h':
                usage();
                return;
            case 'j':
                rootdir = g.getOptarg();
                // ejipt.home is set again once the root directory has been validated, so the last
                // -j value is the one that counts.
                System.setProperty("ejipt.home", rootdir);
                break;
            case 's':
                server = g.getOptarg();
                break;
            case DEPLOY:
            case REDEPLOY:
            case REMOVE:
                // A nonexistent path aborts the run before any queued action executes. A regular
                // file is wrapped as a JarResource with SUFFIXES, and a directory is used as an
                // expanded application.
                File file = new File(g.getOptarg());
                ResourceNameSpace app = null;
                if (!file.exists())
                {
                    throw new Exception(RB.getString(EarDeploy.class, 
                                                     "EarDeploy.EarFileNotFound",
                                                     g.getOptarg()));
                }
                if (file.isFile())
                {
                    LocalFile lf = new LocalFile(file);
                    app = new JarResource(lf, true, SUFFIXES);
                }
                else
                {
                    app = new LocalDirectory(file);
                }
                actions.addElement(new Action(c, app));
                break;
            // Unrecognized options, including Getopt's '?' result for errors, fall through and are
            // ignored.
            default:
            }
        }

        // Both missing values are reported before the usage text is printed; the method then
        // returns normally, so main still exits with status 0.
        if (rootdir == null || server == null)
        {
            if (rootdir == null)
                System.err.println(RB.getString(EarDeploy.class, 
                                                "EarDeploy.MissingArg",
                                                JRUN_ROOTDIR));
            if (server == null)
                System.err.println(RB.getString(EarDeploy.class, 
                                                "EarDeploy.MissingArg",
                                                SERVER_NAME));
            usage();
            return;
        }
        
        System.setProperty("ejipt.home", rootdir);

        EarDeploy dep = null;
        for (Enumeration e = actions.elements(); e.hasMoreElements();)
        {
            Action action = (Action)e.nextElement();
            try
            {
                dep = new EarDeploy(action.getEAR(), rootdir, server, verbose);
                dep.doEAR(action.getAction());
            } 
            catch (Exception e1)
            {
                throw e1;
            }
        }
    }

    /**
     * Exit status is 0 on success, including the help and missing-argument cases that return
     * early, and 1 on any exception.
     */
    public static void main(String args[])
    {
        try
        {
            deploy(args);
            System.exit(0);
        }
        catch (IllegalUsageException iue)
        {
            usage();
            System.exit(1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

    public static void usage()
    {
        System.out.println("java cydarex.jrun.tools.EarDeploy [options] [arguments]");
        System.out.println("\t options: -v -h");
        System.out.println("\t\t -h                           Print this usage summary");
        System.out.println("\t\t -v                           Verbose mode");
        System.out.println("");
        System.out.println("\t arguments:");
        System.out.println("\t\t -d, --deploy        deploy app.");
        System.out.println("\t\t -r, --redeploy      redeploy app.");
        System.out.println("\t\t -x, --remove        remove app.");
        System.out.println("\t\t -j, --rootdir       directory where jrun is installed");
        System.out.println("\t\t -s, --server        name of server to deploy to");
    }

    /**
     * Returns the first child that is an Element, skipping text nodes such as whitespace and
     * comment nodes, or null when there is none.
     */
    private Element getChildElement(Element parent) 
    {
        NodeList children = parent.getChildNodes();
        Element child = null;
        for (int i = 0; i < children.getLength(); i++)
        {
            Node n = children.item(i);
            if (n instanceof Element)
            {
                child = (Element)n;
                break;
            }
        }

        return child;
    }

    /**
     * Takes the first descendant called name in document order, not only a direct child, and
     * returns the value of its first child node. That is the text when the first child is a text
     * node, and null when the first child is an element, the element is empty or no such element
     * exists.
     */
    private String getChildElementData(Element parent, String name)
    {
        NodeList nl = parent.getElementsByTagName(name);
        if(nl.getLength() == 0)
        {
            return null;
        }
        Element el = (Element)nl.item(0);
        
        Node first = el.getFirstChild();
        return (first == null) ? null : first.getNodeValue();
    }
}
