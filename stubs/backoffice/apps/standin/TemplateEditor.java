/*
 * Stand-in for the template editor that the back-office serves (part of the back-office stand-in,
 * see ../../BackOffice.java): it prints its arguments and ends.
 */
package standin;

public class TemplateEditor {

	public static void main(String[] args) {
		System.out.println(String.join(" ", args));
	}
}
