/*
 * Builds an AppUI without a servlet container, from a VaadinServletService over the UI's servlet,
 * a session that always reports its lock as held, and a request proxy whose every method returns
 * null. It then runs doInit and inspects the window that the UI adds. That window's layout holds a
 * label, a text field and a tree table. The test checks that the tree has 300 items with 30 roots,
 * that item 15 has parent 14, and that selecting item 15 writes its id into the text field.
 */
package org.vaadin.joheriks.treetablescrollpositionbugexposure;

import static org.junit.Assert.assertEquals;

import com.vaadin.server.DefaultDeploymentConfiguration;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TreeTable;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.lang.reflect.Proxy;
import java.util.Properties;

import org.junit.Test;

public class AppUITest {

    @Test
    public void windowShowsTheTreeAndTheSelectedId() throws Exception {
        AppUI.Servlet servlet = new AppUI.Servlet();
        VaadinService service = new VaadinServletService(servlet,
                new DefaultDeploymentConfiguration(AppUI.Servlet.class, new Properties()));
        // Reporting the lock as held lets component changes pass Vaadin's session-lock checks
        // without any real locking.
        VaadinSession session = new VaadinSession(service) {
            @Override
            public boolean hasLock() {
                return true;
            }
        };
        // Current session and UI are thread-local, and Vaadin code run during init looks them up.
        VaadinSession.setCurrent(session);
        AppUI ui = new AppUI();
        ui.setSession(session);
        UI.setCurrent(ui);
        // a request with no parameters, headers or attributes
        VaadinRequest request = (VaadinRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { VaadinRequest.class }, (proxy, method, args) -> null);
        // Initialises the UI with id 1 and a null embed id.
        ui.doInit(request, 1, null);

        Window window = ui.getWindows().iterator().next();
        VerticalLayout layout = (VerticalLayout) window.getContent();
        assertEquals("Scroll down in table, then select a row. Scroll position jumps upwards.",
                ((Label) layout.getComponent(0)).getValue());
        TextField text = (TextField) layout.getComponent(1);
        TreeTable tree = (TreeTable) layout.getComponent(2);

        assertEquals(300, tree.getContainerDataSource().size());
        assertEquals(30, tree.getContainerDataSource().rootItemIds().size());
        assertEquals(14, tree.getParent(15));
        tree.setValue(15);
        assertEquals("15", text.getValue());
    }
}
