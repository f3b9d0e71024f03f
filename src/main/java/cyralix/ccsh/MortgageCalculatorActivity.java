/*
 * Turns a layout whose fields are named for tips into a mortgage calculator. onCreate relabels the
 * fields as loan amount, annual rate and term, fills in defaults of 5.0 percent and 30 years, and
 * hides the total-with-tip row. calculateMyShare reads each field through ExpressionEvaluator, so
 * a field may hold an arithmetic expression. It computes the fixed monthly payment and lists a
 * month-by-month split of principal and interest. calculatorUsed evaluates the layout's separate
 * calculator field and shows the result to two decimals.
 */
package cyralix.ccsh;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ledger.ExpressionEvaluator;

import java.util.Locale;

public class MortgageCalculatorActivity extends androidx.appcompat.app.AppCompatActivity 
{
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.calculator_layout);
		

		activity = this;
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Get a support ActionBar corresponding to this toolbar
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		actionBar.setBackgroundDrawable(new ColorDrawable(androidx.core.content.ContextCompat.getColor(activity, android.R.color.black)));

		// Run once so the calculator result shows a value from the start; an empty or unparsable
		// field shows 0.00.
		calculatorUsed(null);
		
		((TextView)findViewById(R.id.interest_rate_text)).setText("Anual Interest Rate (%):");
		((TextView)findViewById(R.id.num_rounds_text)).setText("Loan term years:");
		((TextView)findViewById(R.id.bill_total_text)).setText("Loan amount:");
		((EditText)findViewById(R.id.bill_total_boxEdit)).setHint("");
		((EditText)findViewById(R.id.tip_percentage_boxEdit)).setText("5.0");
		((EditText)findViewById(R.id.tip_percentage_boxEdit)).setHint("");
		((EditText)findViewById(R.id.num_rounds_boxEdit)).setText("30");
		((EditText)findViewById(R.id.num_rounds_boxEdit)).setHint("");
		
		findViewById(R.id.total_with_tip_description).setVisibility(View.GONE);
		findViewById(R.id.total_with_tip_boxEdit).setVisibility(View.GONE);
		
		((Button)findViewById(R.id.calculate_button)).setText("Calculate My Mortgage");
	}
	
	/**
	 * Each value is assigned as soon as it parses. If a later field throws, the earlier ones keep
	 * their values and the later ones stay 0, so a failed loan amount or term stays 0 and is
	 * caught by the check below.
	 */
	public void calculateMyShare(View view) 
	{
		float loanAmount = 0.0f;
		float percentage = 0;
		float loanYears = 0;
		float monthlyRate =  0;
		double payment = 0;
		try
		{
			loanAmount = (float) (ExpressionEvaluator.evaluate(((EditText)findViewById(R.id.bill_total_boxEdit)).getText().toString()));
			percentage = (float) (ExpressionEvaluator.evaluate(((EditText)findViewById(R.id.tip_percentage_boxEdit)).getText().toString()));

			loanYears = (float) ExpressionEvaluator.evaluate(((EditText)findViewById(R.id.num_rounds_boxEdit)).getText().toString());
			monthlyRate = (float) (ExpressionEvaluator.evaluate(((EditText)findViewById(R.id.total_with_tip_boxEdit)).getText().toString())/100.0);
	
			System.out.println(loanAmount + " " + percentage + " " + loanYears + " " + monthlyRate);
		}
		catch(Exception e)
		{
			Log.e("Convert numbers", "Exception thrown: " + e.toString());
		}
		
		// A zero rate passes this check and is handled below as an interest-free loan.
		if(loanAmount <= 0 || percentage < 0 || loanYears <= 0)
		{
			((TextView)findViewById(R.id.bill_text)).setText("Invalid input!  Try again.");
			((TextView)findViewById(R.id.bill_text)).setTextColor(Color.RED);
			
			((TextView)findViewById(R.id.results_text)).setText("");
		}
		else
		{
			double P = loanAmount;
			// Converts the annual percent to a monthly fraction, so 6 becomes 6/100/12 = 0.005.
			// Years become months, so 30 becomes 360.
			double i = percentage*(1.0/100.0)/12;
			double n = loanYears*12.0;
			
			Log.i("Rou", "P: " + P + " i: " + i + " n: " + n);
			
			double a = Math.pow(i+1,n);

			// The fixed payment is P*i*a/(a-1) with a = (1+i)^n. For P=100000, i=0.005 and n=360,
			// a is about 6.023 and the payment about 599.55. With i=0 the formula would divide
			// zero by zero, so the payment is simply P/n.
			if(i == 0)
				payment = P/n;
			else
				payment = P*i*a/(a-1);
			
			((TextView)findViewById(R.id.bill_text)).setText(Html.fromHtml("Your monthly payment is <font color=\"red\">" + String.format(Locale.US, "%.2f", payment) + "</font>"));
			((TextView)findViewById(R.id.bill_text)).setTextColor(Color.BLUE);
			
			double totalPayment = payment*n;
			String text = "Your total repayment will be <font color=\"red\">" + String.format(Locale.US, "%.2f", totalPayment) + "</font>";
			
			text += "<br>Total interest: <font color=\"red\">" + String.format(Locale.US, "%.2f", totalPayment - loanAmount) + "</font><br>";
			
			// Builds the amortization table. Each month's interest is charged on the outstanding
			// balance, and the rest of the payment reduces that balance. In the example above,
			// month 1 is I=500.00 and P=99.55, leaving 99900.45. The loop runs while count < n, so
			// a fractional term such as 10.5 months gives 11 rows.
			int count = 0;
			while(count < n)
			{
				double interest = P*i; 
				double principal = payment - interest;
				
				text += "<br>Month " + (count+1) + ": P=" + String.format(Locale.US, "%.2f", principal) + " I=" + String.format(Locale.US, "%.2f", interest);
				count++;
				P = P - principal;
				
				text += "<br>Outstanding principal=" + String.format(Locale.US, "%.2f", P) + "<br>";
			}
			
			((TextView)findViewById(R.id.results_text)).setText(Html.fromHtml(text));
			((TextView)findViewById(R.id.results_text)).setTextColor(Color.BLUE);
		}
	}
	
	/**
	 * A parse failure is logged and leaves result at 0, so the field shows 0.00 rather than an
	 * error.
	 */
	public void calculatorUsed(View view)
	{
		float result = 0;
		
		try
		{
			result = (float) ExpressionEvaluator.evaluate(((EditText)findViewById(R.id.split_calculator)).getText().toString());
			System.out.println(result);
		}
		catch(Exception e)
		{
			Log.e("Convert numbers", "Exception thrown: " + e.toString());
		}
		
		TextView resultsText = findViewById(R.id.calculator_results);
		resultsText.setText(String.format(Locale.US, "%.2f", result));
		
	}
	
	
}
