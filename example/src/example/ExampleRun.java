/*
 * Drives the example screen headlessly. It points the SANDBOX environment at a local gateway and
 * waits for the DF session. It then loops: it reads the current step's label, fills that step's
 * field or pickers, and presses the first shown button until the answer view has text. Idling the
 * main looper replaces a running app's message loop. The helpers find shown views by type and
 * replay picker swipes.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import br.com.obnelia.ps.library.config.Checkout;
import br.com.obnelia.ps.library.config.vo.StepInfo;
import br.com.obnelia.ps.library.controller.BusinessContext;

import gateway.GatewayStub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example app under Robolectric against the gateway stand-in, as a buyer: each step's
 * value comes from the system property named after the step (name, card, cvv, cpf, email,
 * phonenumber; month and year for the expiry), typed in and followed by Próximo, and Pagar at the
 * end. Prints each step's label and then the answer that the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        GatewayStub stub = new GatewayStub(0);
        // Environment reads both properties at each call to getBaseURL and getBaseURLDF, so they
        // are set before the activity starts the checkout.
        System.setProperty("pagseguro.sandbox.url", stub.url());
        System.setProperty("pagseguro.sandbox.df.url", stub.url());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        View screen = activity.getSupportFragmentManager().findFragmentById(ExampleActivity.CONTAINER).getView();
        BusinessContext business = (BusinessContext) activity.getSupportFragmentManager()
                .findFragmentById(ExampleActivity.CONTAINER).getArguments().getSerializable("business");
        // The first step is not touched until the business context holds the DF session.
        idleUntil(() -> business.getDfSessionToken() != null);
        TextView answer = activity.findViewById(ExampleActivity.ANSWER);
        while (answer.getText().length() == 0) {
            // views matches exact classes, so Buttons and EditTexts, which extend TextView, are
            // not counted, and the first plain TextView is the step label.
            String label = views(screen, TextView.class).get(0).getText().toString();
            System.out.println(label);
            // A label that matches no step gives null here.
            StepInfo info = stepOf(label);
            if (info == StepInfo.EXPIRATION) {
                // Month indexes start at zero, so month 3 becomes index 2. The year index is the
                // offset from the current year, so a year three ahead gives index 3.
                pick(views(screen, NumberPicker.class).get(0), Integer.parseInt(System.getProperty("month")) - 1);
                pick(views(screen, NumberPicker.class).get(1),
                        Integer.parseInt(System.getProperty("year")) - Calendar.getInstance().get(Calendar.YEAR));
            } else {
                // A missing property types an empty string.
                views(screen, EditText.class).get(0).setText(System.getProperty(info.name().toLowerCase(), ""));
            }
            // The brand lookup can change the CVV step's length, so the run waits for it before
            // moving on.
            if (info == StepInfo.CARD)
                idleUntil(() -> business.getCardBrand() != null);
            Button next = views(screen, Button.class).get(0);
            // A disabled button means the checkout did not accept the value. Stopping here keeps
            // the loop from repeating the same step forever.
            if (!next.isEnabled()) {
                System.out.println("Valor não aceito pelo checkout.");
                break;
            }
            next.performClick();
            // On a middle step the button does not read Pagar, so this returns without idling.
            // Only after Pagar is pressed does it idle, until the answer is shown or the button's
            // text changes.
            idleUntil(() -> answer.getText().length() > 0 || !next.getText().equals("Pagar"));
        }
        System.out.println(answer.getText());
        stub.stop();
    }

    /** @return the step whose label the screen shows */
    public static StepInfo stepOf(String label) {
        for (StepInfo info : StepInfo.values()) {
            // A fresh Checkout is built per candidate, so labels come from the full unfiltered
            // step list. The screen shows each label with a trailing colon.
            if (label.equals(new Checkout().getStepByInfo(info).getLabel() + ":"))
                return info;
        }
        return null;
    }

    /** Moves the picker to the index as a buyer's swipe would, telling its listener. */
    public static void pick(NumberPicker picker, int index) {
        // setValue alone does not notify the picker's listener, so the listener stored in the
        // shadow is called with the old and new values.
        int old = picker.getValue();
        picker.setValue(index);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, index);
    }

    /**
     * @return the shown views of exactly that type, or of its subclasses for EditText; EditTexts
     * that are disabled and the views inside a NumberPicker are left out
     */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // EditText is matched with instanceof so its subclasses count, but only when enabled.
        // Every other type must be the exact class.
        if (view.isShown() && (view.getClass() == type || type == EditText.class && view instanceof EditText && view.isEnabled()))
            found.add(type.cast(view));
        // Without this, the picker's own inner input would be counted as a step's EditText.
        if (view instanceof ViewGroup && !(view instanceof NumberPicker)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** Runs the main looper, as the app's own would, until done or some ten seconds passed. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep each bound the wait. When it runs out, it returns without
        // error and the caller carries on.
        for (int round = 0; round < 1000 && !done.getAsBoolean(); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
