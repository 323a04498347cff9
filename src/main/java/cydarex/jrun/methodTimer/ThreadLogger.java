/*
 * Keeps running timing totals on the current WorkerThread instead of writing log lines, through
 * the same static entry points that SimpleLogger offers. Enter and before-call events record
 * nothing. Exit and after-call events both go through updateThread, which keeps one long[2] pair
 * of count and total elapsed time per thread attribute key. init does nothing, so these methods
 * need no setup call first.
 */
package cydarex.jrun.methodTimer;

import cydarex.jrun.WorkerThread;

import java.util.Properties;

public class ThreadLogger {

  /**
   * These are the positions of the call count and the summed elapsed time inside each stored
   * long[2].
   */
  public static final int STATS_COUNT= 0;
  public static final int STATS_ELAPSED= 1;
  /**
   * Every attribute key that updateThread writes starts with this prefix.
   */
  public static final String STATS_PREFIX= "timing$";

  public static void init(Properties props ) {
  }

  public static void logEnterMethod(  String className, int classLoaderPk,
				      String methodName, String methodSig ) {
  }

  public static void logExitMethod( String className, int classLoaderPk,
				    String methodName, String methodSig,
				    long tElapsed ) {
    updateThread(className, methodName, null, null, 0, tElapsed);
  }

  public static void logBeforeMethodCall( String className, int classLoaderPk,
					  String methodName, String methodSig,
					  String methodCallsClassName,
					  String methodCallsMethodName,
					  String methodCallsMethodSig,
					  int methodCallsClassLoaderPk ) {
  }

  public static void logAfterMethodCall( String className, int classLoaderPk,
				    String methodName, String methodSig,
				    String methodCallsClassName,
				    String methodCallsMethodName,
				    String methodCallsMethodSig,
				    int methodCallsClassLoaderPk,
				    long tElapsed ) {
    updateThread(className, methodName, methodCallsClassName,
		 methodCallsMethodName, methodCallsClassLoaderPk,
		 tElapsed);
  }

  /**
   * Method exits are keyed as prefix, class and method, e.g. "timing$Foo,bar". Calls made from a
   * method add the called class, method and loader key, e.g. "timing$Foo,bar,Baz,qux,2".
   * Signatures are not part of the key, so overloads of one method share one entry.
   */
  protected static void updateThread(String className, String methodName,
				     String methodCallsClassName,
				     String methodCallsMethodName,
				     int methodCallsClassLoaderPk,
				     long tElapsed ) {
    String key= null;
    WorkerThread threadObj= null;

    Thread t= Thread.currentThread();
    if ( t instanceof WorkerThread ) {
      threadObj= (WorkerThread)t;
      if ( threadObj.isMethodTimingEnabled() ) {
	key= STATS_PREFIX
	  +className+","+methodName;
	if ( methodCallsClassName!=null ) {
	  key= key
	    +","+methodCallsClassName
	    +","+methodCallsMethodName
	    +","+methodCallsClassLoaderPk;
	}
	// A missing attribute starts a zeroed pair. Two exits taking 5 and 7 give {2, 12}.
	long[] stats= (long[])threadObj.getAttribute(key);
	if ( stats==null ) {
	  stats= new long[2];
	  stats[STATS_COUNT]= 0L;
	  stats[STATS_ELAPSED]= 0L;
	}
	stats[STATS_COUNT]++;
	stats[STATS_ELAPSED]+=tElapsed;
	threadObj.setAttribute(key, stats, true);
      }
    }
  }

}
