/*
 * Compiles a Jms servlet into the default application and starts the sample server with three
 * extra jms.* properties. The tests then drive the servlet through GET parameters: lookup reports
 * the class of any JNDI name, send and receive use the orders queue across two requests, and a
 * request with no parameter runs a publish and subscribe round on the news topic. Any exception
 * inside the servlet is printed as error followed by the exception, which the naming test matches.
 * Shutdown goes through the server's -stop command and then waits for its process to end.
 */
package cydarex.jrun.ejb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cydarex.jrun.SampleServer;

/**
 * The sample server's ejb and jms services: a servlet finds java:comp/UserTransaction and the JMS
 * factories, and sends to and receives from the sample's queue and topic.
 */
public class EjbJmsTest {
    /**
     * Shared by all tests: started once in start and stopped in stop.
     */
    static SampleServer server;

    /**
     * Every branch except lookup opens a queue connection first, the topic branch included, and
     * closes it at the end. Receives wait at most 5000 ms. A queue receive that times out prints
     * received null, while a topic receive that times out throws on the null message and ends in
     * the catch.
     */
    static final String SERVLET = """
        import java.io.*; import javax.jms.*; import javax.naming.*; import javax.servlet.http.*;
        public class Jms extends HttpServlet {
          public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.setContentType("text/plain");
            PrintWriter out = res.getWriter();
            try {
              Context ctx = new InitialContext();
              String name = req.getParameter("lookup");
              if (name != null) {
                out.println("found " + ctx.lookup(name).getClass().getName());
                return;
              }
              QueueConnection qc = ((QueueConnectionFactory) ctx.lookup(
                  "java:comp/env/jms/QueueConnectionFactory")).createQueueConnection();
              QueueSession s = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
              Queue q = (Queue) ctx.lookup("java:comp/env/jms/orders");
              if (req.getParameter("send") != null) {
                s.createSender(q).send(s.createTextMessage(req.getParameter("send")));
                out.println("sent to " + q.getQueueName());
              } else if (req.getParameter("receive") != null) {
                qc.start();
                TextMessage m = (TextMessage) s.createReceiver(q).receive(5000);
                out.println("received " + (m == null ? null : m.getText()));
              } else {
                TopicConnection tc = ((TopicConnectionFactory) ctx.lookup(
                    "java:comp/env/jms/TopicConnectionFactory")).createTopicConnection();
                TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                Topic t = (Topic) ctx.lookup("java:comp/env/jms/news");
                TopicSubscriber sub = ts.createSubscriber(t);
                tc.start();
                ts.createPublisher(t).publish(ts.createTextMessage("headline"));
                out.println("topic " + t.getTopicName() + " " + ((TextMessage) sub.receive(5000)).getText());
                tc.close();
              }
              qc.close();
            } catch (Exception e) {
              out.println("error " + e);
            }
          }
        }
        """;

    @BeforeClass
    public static void start() throws Exception {
        server = new SampleServer();
        // Compiled into default-app's WEB-INF/classes so that /servlet/Jms reaches it by class
        // name.
        server.compile("default-app/WEB-INF/classes", "Jms.java", SERVLET);
        // A name with one dot names no queue; the kind before the first dot is read in any case.
        server.start("jms.queue.single=x", "jms.QUEUE.Mixed.p=1", "jms.other.thing.p=1");
    }

    @AfterClass
    public static void stop() throws Exception {
        // The finally block makes server.stop run even when the command or the wait fails.
        try {
            server.command("-stop");
            // The broker behind the container stops with it, so the server's process ends.
            assertTrue(server.log(), server.process().waitFor(20, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
    }

    /**
     * Fetches a path, requires status 200 and returns only the body. Servlet failures therefore
     * show up as error lines inside a 200 body, not as a status.
     */
    static String body(String path) throws Exception {
        String r = server.get(path);
        SampleServer.assertStatus(200, r);
        return SampleServer.body(r);
    }

    /** The JMS factories are looked up by the queue and topic tests. */
    @Test
    public void servletFindsTheUserTransaction() throws Exception {
        // Only the prefix is checked, because the class printed is whatever the container binds.
        assertTrue(body("/servlet/Jms?lookup=java:comp/UserTransaction").startsWith("found "));
    }

    @Test
    public void queueMessageReachesTheNextRequest() throws Exception {
        // The message is sent by one request and taken by a separate later one, whose queue
        // connection is opened after the sender's was closed.
        assertTrue(body("/servlet/Jms?send=order-1").startsWith("sent to orders"));
        assertTrue(body("/servlet/Jms?receive=1").startsWith("received order-1"));
    }

    @Test
    public void topicMessageReachesItsSubscriber() throws Exception {
        // The subscriber is created before publishing, so the headline published in the same
        // request reaches it.
        assertTrue(body("/servlet/Jms").startsWith("topic news headline"));
    }

    @Test
    public void destinationNamesFollowTheKeyRules() throws Exception {
        // Mixed is bound from jms.QUEUE.Mixed.p=1 even though its kind is written in upper case.
        assertTrue(body("/servlet/Jms?lookup=java:comp/env/jms/Mixed").startsWith("found "));
        // single has only one dot, thing is under another kind and x appears only as a property
        // value, so none of them is bound and each lookup ends in NameNotFoundException.
        for (String name : new String[] {"single", "thing", "x"}) {
            String r = body("/servlet/Jms?lookup=java:comp/env/jms/" + name);
            assertTrue(r, r.startsWith("error javax.naming.NameNotFoundException"));
        }
        // The keys that are skipped must not produce bind failures in the log either.
        assertFalse(server.log().contains("Could not bind"));
    }
}
