package id.co.belviria.postmaterial;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    @Test
    public void loginOpensMain() {
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        assertNotNull(host.main);
    }
}
