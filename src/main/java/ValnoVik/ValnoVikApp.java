package ValnoVik;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class ValnoVikApp extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {
        show(new ValnoVikView(this));
    }

    /**
     * A convenient static getter for the application instance.
     */
    public static ValnoVikApp getApplication() {
        return Application.getInstance(ValnoVikApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(ValnoVikApp.class, args);
    }
}
