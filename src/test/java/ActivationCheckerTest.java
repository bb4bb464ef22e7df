import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the purchase check inside MicroEmulator against the BillingGateway stand-in on loopback:
 * unpaid first, then a purchase the test itself asks the stand-in for, then no gateway at all.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationCheckerTest {

    private static int port;

    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.boot();
        // The game builds its screens, and so record "buyGame", after the logo splash.
        Thread.sleep(3000);
        assertFalse("record buyGame starts unpurchased", ActivationChecker.loadRecord());
        // Port 0 lets the system pick a free loopback port; the returned one goes into wap.proxy.
        port = BillingGateway.start(0);
    }

    @AfterClass
    public static void tearDown() {
        BillingGateway.stop();
    }

    /**
     * Runs one check through the given proxy and returns the displayState it settles on, once the
     * checker's thread has ended (displayState is set before saveRecord runs).
     */
    private static int check(String proxy) throws InterruptedException {
        // -1 means not settled yet; reset here so a state left by the previous test cannot end the
        // wait.
        ActivationChecker.displayState = -1;
        System.setProperty("wap.proxy", proxy);
        new ActivationChecker();
        // At most 200 waits of 50 ms, 10 s; on timeout the state is returned as it stands,
        // possibly -1.
        for (int i = 0; i < 200 && (ActivationChecker.displayState == -1 || checkerRunning()); i++) {
            Thread.sleep(50);
        }
        return ActivationChecker.displayState;
    }

    /**
     * True while any thread has ActivationChecker.run on its stack; a thread not yet started shows
     * none, which is why check also waits on -1.
     */
    private static boolean checkerRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("ActivationChecker") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void assertLastLines(String a, String b, String c) {
        String[] m = ActivationChecker.statusMessages;
        assertEquals(a, m[m.length - 3]);
        assertEquals(b, m[m.length - 2]);
        assertEquals(c, m[m.length - 1]);
    }

    @Test
    public void test1Unpaid() throws Exception {
        assertEquals(4, check("127.0.0.1:" + port));
        assertLastLines("您还没有订购本", "业务，请先订购", "状态码：115");
        assertFalse(ActivationChecker.loadRecord());
    }

    @Test
    public void test2Purchase() throws Exception {
        BillingGateway.setStatus("1300");
        try {
            assertEquals(3, check("127.0.0.1:" + port));
        } finally {
            // Restored even when the assert fails, so the next test meets the unpaid answer.
            BillingGateway.setStatus(BillingGateway.UNPAID);
        }
        assertTrue(ActivationChecker.loadRecord());
    }

    @Test
    public void test3Unreachable() throws Exception {
        // A port just bound and freed has no listener, so the checker's connection is refused.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int closed = s.getLocalPort();
        s.close();
        assertEquals(4, check("127.0.0.1:" + closed));
        assertLastLines("请确认您已经", "正确地配置了", "手机的上网方式");
    }
}
