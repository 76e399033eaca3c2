/*
 * A full-screen dialog with no title that shows scrollable terms and two buttons. Agree goes to
 * AgreeClickListener, which saves consent and dismisses the dialog. Disagree goes to
 * ExitClickListener, which finishes the owning activity.
 */
package com.velnoria.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velnoria.R;

public class AgreementDialog extends Dialog {

    Context context;
    Button agreeButton;
    Button disagreeButton;
    TextView termsText;
    /**
     * The activity that the disagree button finishes.
     */
    MainActivity activity;

    public AgreementDialog(Context context, MainActivity activity) {
        super(context);
        this.context = context;
        this.activity = activity;
    }

    /**
     * This empty override makes Back do nothing, so the user can leave only through one of the two
     * buttons.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because the window rejects
        // feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_agreement);
        // Set after the content so the window fills the screen instead of using the default dialog
        // size.
        this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        agreeButton = (Button)findViewById(R.id.agreeButton);
        disagreeButton = (Button)findViewById(R.id.disagreeButton);
        termsText = (TextView)findViewById(R.id.MUARegurText);
        termsText.setMovementMethod(new ScrollingMovementMethod());

        agreeButton.setOnClickListener(new AgreeClickListener(this));
        disagreeButton.setOnClickListener(new ExitClickListener(this));
    }
}
