/*
 * Builds a Vaadin page whose full-size empty layout lies beneath a centered window holding an
 * instruction label, a text field and a selectable tree table of 300 numbered items. A value
 * change listener copies each selected item id from the table into the text field. The window is
 * built entirely in an instance initializer, which fills the container before wiring the listener
 * and the layout.
 */
package org.vaadin.joheriks.treetablescrollpositionbugexposure;

import com.vaadin.annotations.Theme;
import com.vaadin.annotations.VaadinServletConfiguration;
import com.vaadin.data.Property;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TreeTable;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import javax.servlet.annotation.WebServlet;

@SuppressWarnings("serial")
@Theme("treetablescrollpositionbugexposure")
public class AppUI extends UI {

    @WebServlet(value = "/*", asyncSupported = true)
    @VaadinServletConfiguration(productionMode = false, ui = AppUI.class)
    public static class Servlet extends VaadinServlet {
    }

    @Override
    protected void init(VaadinRequest request) {
        VerticalLayout l = new VerticalLayout();
        l.setSizeFull();
        setContent(l);

        UI.getCurrent().addWindow(new Window() {
            {
                Label howto = new Label("Scroll down in table, then select a row. Scroll position jumps upwards.");

                final TextField t = new TextField();
                t.setHeight("200px");
                t.setImmediate(true);

                final TreeTable tree = new TreeTable(null);
                tree.setContainerDataSource(new HierarchicalContainer() {
                    {
                        addContainerProperty("value", Integer.class, 0);
                        for (int i = 0; i < 300; i++) {
                            addItem(i).getItemProperty("value").setValue(i);
                            // Items not divisible by ten hang under the item before them, giving
                            // 30 chains ten levels deep: 20 is a root, 21 its child, 29 the
                            // deepest.
                            if (i % 10 != 0) {
                                setParent(i, i - 1);
                            }
                        }
                    }
                });
                tree.setSizeFull();
                tree.setSelectable(true);
                // Immediate mode sends each selection to the server at once, which fires the
                // listener below.
                tree.setImmediate(true);
                tree.setEditable(false);
                tree.addValueChangeListener(new Property.ValueChangeListener() {
                    @Override
                    public void valueChange(Property.ValueChangeEvent event) {
                        // Deselecting sets the value to null; this check keeps the last id in the
                        // field instead of calling toString on null.
                        if (tree.getValue() != null) {
                            t.setValue(tree.getValue().toString());
                        }
                    }
                });

                // Setup layout
                {
                    VerticalLayout l = new VerticalLayout();
                    l.setSizeFull();
                    l.addComponents(howto, t, tree);
                    // Ratio 1 gives the table all height left after the label and the 200px field,
                    // so it scrolls within the 600px window.
                    l.setExpandRatio(tree, 1);
                    setContent(l);
                }
                center();
                setWidth("60%");
                setHeight("600px");
            }
        });
    }

}
