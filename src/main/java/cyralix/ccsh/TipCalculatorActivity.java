/*
 * Computes a tip and a tax-inclusive share of a bill from four text fields, and runs a one-field
 * calculator; both parse input with ExpressionEvaluator. The two public methods take a View, the
 * shape of a click handler, and read their EditTexts afresh on each call, so no input is kept in
 * fields. onCreate sets the toolbar as the action bar and calls calculatorUsed once so the result
 * view shows a value before any click.
 */
package cyralix.ccsh;

import app.ledger.ExpressionEvaluator;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.Locale;

public class TipCalculatorActivity extends AppCompatActivity {
    private Activity activity;

    public void calculateMyShare(View view) {
        float billTotalNoTax = 0;
        float myShareBeforeTax = 0;
        float myShareAfterTax = 0;
        float tipRate = 0;
        // A parse failure ends the chain, so every value after the failing field stays 0 and
        // usually trips the validation below.
        try {
            billTotalNoTax = (float)ExpressionEvaluator.evaluate(
                    ((EditText)findViewById(R.id.edit_everybody_share_no_tax)).getText().toString());
            myShareBeforeTax = (float) ExpressionEvaluator.evaluate(
                    ((EditText)findViewById(R.id.edit_your_share_before_taxes)).getText().toString());
            myShareAfterTax = (float)ExpressionEvaluator.evaluate(
                    ((EditText)findViewById(R.id.edit_your_share_after_taxes)).getText().toString());
            tipRate = (float) (ExpressionEvaluator.evaluate(
                    ((EditText)findViewById(R.id.edit_tip_rate)).getText().toString()) / 100.0);
            System.out.println(billTotalNoTax + " " + myShareBeforeTax + " " + myShareAfterTax + " " + tipRate);

        } catch (Exception e) {
            Log.e("Convert numbers", "Exception thrown: " + e.toString());
        }
        // A bill total of 0 falls back to the gap between the after-tax and before-tax shares;
        // with before 20 and after 22 it becomes 2.
        if (billTotalNoTax == 0) {
            billTotalNoTax = myShareAfterTax - myShareBeforeTax;
        }
        // The after-minus-before gap must be at least the bill total, the after-tax share positive
        // and not below the before-tax share, and the tip rate not negative.
        if (billTotalNoTax <= 0 || myShareBeforeTax < 0 || myShareAfterTax <= 0 || tipRate < 0
                || myShareAfterTax - myShareBeforeTax < billTotalNoTax ||
                myShareAfterTax < myShareBeforeTax) {
            ((TextView)findViewById(R.id.text_result)).setText("Invalid input!  Try again.");
            ((TextView)findViewById(R.id.text_result)).setTextColor(Color.RED);
            ((TextView)findViewById(R.id.text_result_total)).setText("");
        } else {
            float tip = tipRate * billTotalNoTax;
            // Scales the after-tax share by bill over gap, then adds the tip; with before 20,
            // after 22, bill defaulted to 2 and rate 15, the tip is 0.30 and the total is
            // 2/2*22+0.30 = 22.30, shown as a share of 22.00 and a total of 22.30.
            float resultTotal = billTotalNoTax/(myShareAfterTax-myShareBeforeTax)*myShareAfterTax + tip;
            ((TextView)findViewById(R.id.text_result)).setText(
                    "Your suggested tip is " + String.format(Locale.US,"%.2f",tip) +
                    "\nYour share including taxes is " + String.format(Locale.US,"%.2f",
                            resultTotal-tip));
            ((TextView)findViewById(R.id.text_result)).setTextColor(Color.BLUE);
            // Html.fromHtml renders the font tag so only the final amount appears red.
            String output = "Your share including taxes and tip is <font color=\"red\">" +
                    String.format(Locale.US,"%.2f",resultTotal) + "</font>";
            ((TextView)findViewById(R.id.text_result_total)).setText(Html.fromHtml(output));
            ((TextView)findViewById(R.id.text_result_total)).setTextColor(Color.BLUE);
        }
    }

    public void calculatorUsed(View view) {
        float value = 0;
        try {
            // On failure the value stays 0, so 0.00 is shown.
            value = (float) ExpressionEvaluator.evaluate(((EditText)findViewById(R.id.calculator_entry)).getText().toString());
            System.out.println(value);
        } catch (Exception e) {
            Log.e("Convert numbers", "Exception thrown: " + e.toString());
        }
        ((TextView)findViewById(R.id.calculator_value)).setText(String.format(Locale.US,"%.2f",value));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_tax_calculator_activity);
        activity = this;

        // Get the Toolbar as the app bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get a handle on the action bar to tweak it
        ActionBar actionBar = getSupportActionBar();
        // Relies on setSupportActionBar above having installed the toolbar; otherwise
        // getSupportActionBar returns null.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity,android.R.color.black)));

        // Passing null is harmless because calculatorUsed never reads its view argument.
        calculatorUsed(null);
    }
}
