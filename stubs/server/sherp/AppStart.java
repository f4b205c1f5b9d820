/*
 * The start command (see README): brings the server's stand-in up on 127.0.0.1, points the app's
 * setting at it, starts the app through the manifest's launcher entry under Robolectric (the app's
 * host here), lets it run until it settles, and prints the screen it lands on.
 * Run: mvn test -Dtest=AppStart   (-Dstub.port=N for a fixed port; 0, the default, takes a free one)
 */
package sherp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(Integer.getInteger("stub.port", 0));
        System.setProperty("cpm.server", server.getAddress());
        System.out.println("server stand-in on " + server.getAddress());
        Phone phone = new Phone();
        phone.launch();
        phone.settle(3000);
        System.out.println(phone.screen());
        server.stop();
    }
}
