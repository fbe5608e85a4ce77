/*
 * Prints a component on one page. printComponent gives a printer job a PrintUIWindow as its
 * Printable, shows the print dialog, prints only if the user confirms, and reports a
 * PrinterException in a message box. The print service then calls print for each page index.
 */
package nodes;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;

/**
 * Prints a component, such as a scene view, through the Java print service, scaled to fit one
 * page.
 */
public class PrintUIWindow implements Printable {

    private final Component component;

    public PrintUIWindow(Component component) {
        this.component = component;
    }

    public static void printComponent(Component c) {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(new PrintUIWindow(c));
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException ex) {
                JOptionPane.showMessageDialog(null, ex.toString(), "Print", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    @Override
    public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
        // Any index above 0 returns NO_SUCH_PAGE, so the job ends after one page.
        if (page > 0) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2d = (Graphics2D) g;
        g2d.translate(pf.getImageableX(), pf.getImageableY());
        // A floor of 1 keeps the divisions below finite for a component with zero size.
        double width = Math.max(1, component.getWidth());
        double height = Math.max(1, component.getHeight());
        // The scale is capped at 1, so the component only shrinks. For example, a 1000x500
        // component on a 500x700 imageable area gives min(0.5, 1.4) = 0.5.
        double scale = Math.min(1.0, Math.min(pf.getImageableWidth() / width, pf.getImageableHeight() / height));
        g2d.scale(scale, scale);
        component.printAll(g2d);
        return PAGE_EXISTS;
    }
}
