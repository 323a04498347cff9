/*
 * Writes method-timing events as single delimited text lines to a named logger, with all settings
 * held in static fields shared by every caller. init fills those fields from a Properties object,
 * and it must run before any logging call, because log calls equals on level and each log method
 * passes its label to the StringBuffer constructor. Each of the four public log methods first asks
 * isLogging whether the current thread wants timing output. It then builds a line that starts with
 * its configured label and joins the fields with delim, and hands the line to log, which picks the
 * logger level.
 */
package cydarex.jrun.methodTimer;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.WorkerThread;

import java.util.Properties;

public class SimpleLogger {

  static String delim;
  static String level;
  static String enterMethod;
  static String exitMethod;
  static String beforeMethodCall;
  static String afterMethodCall;
  static String loggerName;

  /**
   * Each setting falls back to a default when its key is absent. loggername has no default, so a
   * missing key leaves loggerName null and log then asks LogManager for the logger named null.
   */
  public static void init(Properties props) {
    level= props.getProperty("level");
    if ( level==null ) {
      level= "info";
    }
    delim= props.getProperty("delimeter");
    if ( delim==null ) {
      delim= " ";
    }
    enterMethod= props.getProperty("entermethod");
    if ( enterMethod==null ) {
      enterMethod= "ENTER";
    }
    exitMethod= props.getProperty("exitmethod");
    if ( exitMethod==null ) {
      exitMethod= "EXIT";
    }
    beforeMethodCall= props.getProperty("beforemethodcall");
    if ( beforeMethodCall==null ) {
      beforeMethodCall= "CALL ENTER";
    }
    afterMethodCall= props.getProperty("aftermethodcall");
    if ( afterMethodCall==null ) {
      afterMethodCall= "CALL EXIT";
    }
    loggerName= props.getProperty("loggername");
  }

 /**
  * The logger is looked up again on every message. Only the exact strings "debug", "warning" and
  * "error" select those levels; any other value, including "info" or "Debug", goes to logInfo.
  */
 private static void log( String message ) {
   Logger logger= LogManager.getLogger(loggerName);
   if ( level.equals("debug") ) {
      logger.logDebug(message);
   } else if ( level.equals("warning") ) {
      logger.logWarning(message);
   } else if ( level.equals("error") ) {
      logger.logError(message);
   } else {
      logger.logInfo(message);
   }
 }

  /**
   * With the default label and delimiter, entering method bar with signature (I)V of class Foo
   * under loader key 3 logs "ENTER Foo 3 bar (I)V".
   */
  public static void logEnterMethod(  String className, int classLoaderPk,
				      String methodName, String methodSig ) {
    if ( isLogging() ) {
      StringBuffer sb= new StringBuffer(enterMethod);
      sb.append(delim);
      sb.append(className);
      sb.append(delim);
      sb.append(classLoaderPk);
      sb.append(delim);
      sb.append(methodName);
      sb.append(delim);
      sb.append(methodSig);
      log(sb.toString());
    }
  }


  /**
   * The line has the same fields as the enter line, followed by tElapsed as the last field, e.g.
   * "EXIT Foo 3 bar (I)V 12".
   */
  public static void logExitMethod( String className, int classLoaderPk,
				    String methodName, String methodSig,
				    long tElapsed ) {
    if ( isLogging() ) {
      StringBuffer sb= new StringBuffer(exitMethod);
      sb.append(delim);
      sb.append(className);
      sb.append(delim);
      sb.append(classLoaderPk);
      sb.append(delim);
      sb.append(methodName);
      sb.append(delim);
      sb.append(methodSig);
      sb.append(delim);
      sb.append(tElapsed);
      log(sb.toString());
    }
  }


  /**
   * The fields after the label are the caller's class, loader key, method and signature, then the
   * called class, method and signature. The called class's loader key comes last, not next to its
   * class name.
   */
  public static void logBeforeMethodCall( String className, int classLoaderPk,
					  String methodName, String methodSig,
					  String methodCallsClassName,
					  String methodCallsMethodName,
					  String methodCallsMethodSig,
					  int methodCallsClassLoaderPk ) {
    if ( isLogging() ) {
      StringBuffer sb= new StringBuffer(beforeMethodCall);
      sb.append(delim);
      sb.append(className);
      sb.append(delim);
      sb.append(classLoaderPk);
      sb.append(delim);
      sb.append(methodName);
      sb.append(delim);
      sb.append(methodSig);
      sb.append(delim);
      sb.append(methodCallsClassName);
      sb.append(delim);
      sb.append(methodCallsMethodName);
      sb.append(delim);
      sb.append(methodCallsMethodSig);
      sb.append(delim);
      sb.append(methodCallsClassLoaderPk);
      log(sb.toString());
    }
  }


  /**
   * The line has the same fields as the before-call line, with tElapsed appended as the last
   * field.
   */
  public static void logAfterMethodCall( String className, int classLoaderPk,
				    String methodName, String methodSig,
				    String methodCallsClassName,
				    String methodCallsMethodName,
				    String methodCallsMethodSig,
				    int methodCallsClassLoaderPk,
				    long tElapsed ) {
    if ( isLogging() ) {
      StringBuffer sb= new StringBuffer(afterMethodCall);
      sb.append(delim);
      sb.append(className);
      sb.append(delim);
      sb.append(classLoaderPk);
      sb.append(delim);
      sb.append(methodName);
      sb.append(delim);
      sb.append(methodSig);
      sb.append(delim);
      sb.append(methodCallsClassName);
      sb.append(delim);
      sb.append(methodCallsMethodName);
      sb.append(delim);
      sb.append(methodCallsMethodSig);
      sb.append(delim);
      sb.append(methodCallsClassLoaderPk);
      sb.append(delim);
      sb.append(tElapsed);
      log(sb.toString());
    }
  }

  /**
   * Any thread that is not a WorkerThread gets false, so timing calls made on other threads
   * produce no output.
   */
  protected static boolean isLogging() {
    boolean isLogging= false;
    Thread threadObj= Thread.currentThread();
    if ( threadObj instanceof WorkerThread ) {
      WorkerThread workerThreadObj= (WorkerThread)threadObj;
      isLogging= workerThreadObj.isMethodTimingEnabled();
    }
    return isLogging;
  }

}
