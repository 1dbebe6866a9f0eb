/*
 * Runs a card payment form as a series of single-field steps, with all widgets built in code.
 * onCreateView reads the arguments (loadParams creates the FlowController) and creates every
 * widget hidden. It then lets a Checkout drop the steps the request does not need, lays everything
 * out once in buildAllSteps, and restores saved state. After that, buildCurrentStep shows only the
 * current step's widgets. The Next button and the keyboard's Next/Go action both call
 * proceedToNextStep, which either advances the Checkout or passes card, name, month, year and cvv
 * to FlowController.pay. The currentEditText field, set by buildCurrentStep, is what validate and
 * updateNextButtonStatus check.
 */
package br.com.obnelia.ps.library.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.ShapeDrawable.ShaderFactory;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TextKeyListener;
import android.text.method.TextKeyListener.Capitalize;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.obnelia.ps.library.PagSeguroRequest;
import br.com.obnelia.ps.library.config.Checkout;
import br.com.obnelia.ps.library.config.vo.StepInfo;
import br.com.obnelia.ps.library.config.vo.StepType;
import br.com.obnelia.ps.library.config.vo.StepVO;
import br.com.obnelia.ps.library.controller.BusinessContext;
import br.com.obnelia.ps.library.controller.CardBrandUpdaterController;
import br.com.obnelia.ps.library.controller.FlowController;
import br.com.obnelia.ps.library.util.PagSegUtil;
import br.com.obnelia.ps.library.util.StringUtils;
import br.com.obnelia.ps.library.widget.CPFEditText;
import br.com.obnelia.ps.library.widget.PhoneEditText;

import java.util.Calendar;

/**
 * A support Fragment has no back-key callback, so the host activity must call onBackPressed
 * itself. Its state survives recreation through the Bundle written in onSaveInstanceState.
 */
public class CheckoutFragment extends Fragment {
	/**
	 * Index 0 to 11 matches Calendar.MONTH, so the month picker's value plus one is the calendar
	 * month: "Mar" sits at index 2 and is sent as "03".
	 */
	private static final String[] MONTHS_OF_THE_YEAR = { "Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez" };
	
	private TextView label;
	private EditText card;
	private EditText name;
	private EditText month;
	private EditText year;
	/**
	 * Shown for the EXPIRATION step, but disabled, so its text changes only through
	 * datePickerListener or restoreState.
	 */
	private EditText expiration;
	private LinearLayout datePicker;
	private NumberPicker monthPicker, yearPicker;
	private EditText cvv;
	private EditText cpf;
	private EditText email;
	private EditText phoneNumber;
	/**
	 * Null while the EXPIRATION step is shown, since that step uses pickers. validate casts it to
	 * PhoneEditText or CPFEditText, so it must always be the field of the current step.
	 */
	private EditText currentEditText;

	private Button next;

	private Checkout checkout;
	/**
	 * Set only in loadParams; onCreateView calls it directly, so the fragment needs arguments that
	 * carry "business" and "pagSeguroContainer".
	 */
	private transient FlowController flowController;
	private transient BusinessContext businessContext;
	private transient CardBrandUpdaterController cardBrandUpdaterController;
	
	/**
	 * Passed to the FlowController constructor and written to and read from the state bundle under
	 * the same key as the arguments.
	 */
	private transient int pagSeguroContainer;
	private transient PagSeguroRequest request;

	/**
	 * Pixel sizes for this screen's density, filled at the start of onCreateView. buildAllSteps
	 * and the drawable builders read them, so they must be set before any view is built.
	 */
	private int dp1;
	private int dp8;
	private int dp10;
	private int dp20;
	private int dp50;
	private int dp120;
	private int dp140;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
		// Must come first: loadParams creates flowController, which the checkout setup and the
		// card brand controller below use.
		if (getArguments() != null)
			loadParams(getArguments());
		
		// Makes the window shrink when the soft keyboard opens, so the bottom button stays on
		// screen above it.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		dp1 =  PagSegUtil.convertDpToPixel(getActivity(), 1);
		dp8 =  PagSegUtil.convertDpToPixel(getActivity(), 8);
		dp10 =  PagSegUtil.convertDpToPixel(getActivity(), 10);
		dp20 =  PagSegUtil.convertDpToPixel(getActivity(), 20);
		dp50 =  PagSegUtil.convertDpToPixel(getActivity(), 50);
		dp120 =  PagSegUtil.convertDpToPixel(getActivity(), 120);
		dp140 =  PagSegUtil.convertDpToPixel(getActivity(), 140);
		
		// Every widget exists before buildAllSteps runs and starts GONE; buildCurrentStep later
		// switches exactly one step's widgets to VISIBLE.
		label = new TextView(getActivity());
		card = new EditText(getActivity());
		card.setVisibility(View.GONE);
		name = new EditText(getActivity());
		name.setVisibility(View.GONE);
		month = new EditText(getActivity());
		month.setVisibility(View.GONE);
		year = new EditText(getActivity());
		year.setVisibility(View.GONE);
		expiration = new EditText(getActivity());
		expiration.setVisibility(View.GONE);
		expiration.setEnabled(false);
		datePicker = new LinearLayout(getActivity());
		datePicker.setVisibility(View.GONE);
		monthPicker = new NumberPicker(getActivity());
		yearPicker = new NumberPicker(getActivity());
		cvv = new EditText(getActivity());
		cvv.setVisibility(View.GONE);
		email = new EditText(getActivity());
		email.setVisibility(View.GONE);
		phoneNumber = new PhoneEditText(getActivity());
		phoneNumber.setVisibility(View.GONE);
		cpf = new CPFEditText(getActivity());
		cpf.setVisibility(View.GONE);
		next = new Button(getActivity());
		
		// filterSteps runs before start, so the Checkout starts over the steps left for this
		// request.
		checkout = new Checkout();
		checkout.filterSteps(flowController.getRequest());
		checkout.start();
		businessContext.addListener(checkout);
		
		// Builds the layout before restoreState, because buildAllSteps fills month and year from
		// the pickers' first values; restoring afterwards lets saved values win.
		View v = buildAllSteps();
		
		if(savedInstanceState != null)
			restoreState(savedInstanceState);
		
		// Runs after restoreState so that a restored Checkout's current step is the one shown.
		buildCurrentStep();
		
		updateNextButtonStatus();
		
		// The brand controller is attached to the card field, which buildAllSteps gave the
		// flag_visa drawable as its first icon.
		cardBrandUpdaterController = new CardBrandUpdaterController(getActivity(), flowController.getRestClient());
		cardBrandUpdaterController.register(card);
		
		return v;
	}

	/**
	 * Shows the widgets of the Checkout's current step and hides the rest. For EXPIRATION, both
	 * expiration and datePicker become visible, currentEditText stays null, the keyboard is hidden
	 * and the button is enabled.
	 */
	private void buildCurrentStep() {
		final StepVO currentStep = checkout.getCurrentStep();
		
		label.setText(currentStep.getLabel() + ":");
		
		name.setVisibility(currentStep.getInfo() == StepInfo.NAME ? View.VISIBLE : View.GONE);
		card.setVisibility(currentStep.getInfo() == StepInfo.CARD ? View.VISIBLE : View.GONE);
		expiration.setVisibility(currentStep.getInfo() == StepInfo.EXPIRATION ? View.VISIBLE : View.GONE);
		datePicker.setVisibility(currentStep.getInfo() == StepInfo.EXPIRATION ? View.VISIBLE : View.GONE);
		cvv.setVisibility(currentStep.getInfo() == StepInfo.CVV ? View.VISIBLE : View.GONE);
		phoneNumber.setVisibility(currentStep.getInfo() == StepInfo.PHONENUMBER ? View.VISIBLE : View.GONE);
		email.setVisibility(currentStep.getInfo() == StepInfo.EMAIL ? View.VISIBLE : View.GONE);
		cpf.setVisibility(currentStep.getInfo() == StepInfo.CPF ? View.VISIBLE : View.GONE);
		
		// Reset first so that a step without a text field leaves it null, which
		// updateNextButtonStatus treats as always ready.
		currentEditText = null;
		if(currentStep.getInfo() == StepInfo.NAME)
			currentEditText = name;
		else if(currentStep.getInfo() == StepInfo.CARD)
			currentEditText = card;
		else if(currentStep.getInfo() == StepInfo.CVV)
			currentEditText = cvv;
		else if(currentStep.getInfo() == StepInfo.EMAIL)
			currentEditText = email;
		else if(currentStep.getInfo() == StepInfo.PHONENUMBER)
			currentEditText = phoneNumber;
		else if(currentStep.getInfo() == StepInfo.CPF)
			currentEditText = cpf;
		
		if(currentEditText != null) {
			// Next when more steps follow, Go on the last one. keyboardActionListener accepts
			// both, so either one moves forward.
			currentEditText.setImeOptions(checkout.hasNextStep() ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_GO);
			currentEditText.setImeActionLabel(checkout.hasNextStep() ? "Próximo" : "Pagar", checkout.hasNextStep() ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_GO);
			
			next.setText(checkout.hasNextStep() ? "Próximo" : "Pagar");
			
			currentEditText.requestFocus();
			
			// Copy pinned for the Runnable, so the keyboard opens for this field even if a later
			// buildCurrentStep changes currentEditText before it runs.
			final EditText finalEdit = currentEditText;
			// Posting with zero delay runs the code on a later pass of the UI thread's queue,
			// after the visibility changes and the focus request have been handled.
			currentEditText.postDelayed(new Runnable() {
				public void run() {
					PagSegUtil.showKeyboard(getActivity(), finalEdit);
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
			}, 0);
		} else {
			// The EXPIRATION step has no text field, so the keyboard is closed while the pickers
			// are used.
			PagSegUtil.hideKeyboard(getActivity(), name);
		}
		
		// Re-checks the button against the new step's field, so going back to a field that was
		// already filled keeps Next enabled.
		updateNextButtonStatus();
	}

	@SuppressLint("DefaultLocale")
	private View buildAllSteps() {
		RelativeLayout rl = new RelativeLayout(getActivity());
		rl.setBackgroundColor(0xfff0f0f0);
		
		RelativeLayout.LayoutParams logoLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		logoLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ImageView logo = new ImageView(getActivity());
		logo.setPadding(0, dp20, dp20, 0);
		// The logo is added only when the bitmap loads; otherwise the header stays empty.
		Bitmap bitmap = PagSegUtil.getBitmapFromClasspath(getActivity(), "logo_header");
		if (bitmap != null) {
			logo.setImageBitmap(bitmap);
			rl.addView(logo, logoLayout);
		}
		
		LinearLayout.LayoutParams llLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(llLayout);
		ll.setPadding(dp20, dp20, dp20, dp20);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		
		// A zero-height spacer with weight 1. Together with the one added before the button, it
		// splits the free height equally, which centers the inputs and pushes the button to the
		// bottom.
		View v = new View(getActivity());
		LinearLayout.LayoutParams vLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
		v.setLayoutParams(vLayout);
		ll.addView(v);
		
		label.setText(checkout.getCurrentStep().getLabel() + ":");
		label.setTypeface(PagSegUtil.getTypeface(getActivity(), "roboto_light"));
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		label.setTextColor(0xff666666);
		ll.addView(label);
		
		v = new View(getActivity());
		v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp10));
		ll.addView(v);
		
		// NAME and CARD are looked up with no null check, so the Checkout must hold both steps.
		// CVV, CPF, EMAIL and PHONENUMBER are only set up and added when present.
		StepVO step = checkout.getStepByInfo(StepInfo.NAME);
		name.setInputType(step.getType().getInputType());
		// Caps typed length at the step's maximum; validate enforces the minimum.
		name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(step.getMax())});
		name.setTypeface(PagSegUtil.getTypeface(getActivity(), "roboto_light"));
		// Capitalizes every character as it is typed.
		name.setKeyListener(TextKeyListener.getInstance(false, Capitalize.CHARACTERS));
		name.setPadding(dp10, dp10, dp10, dp10);
		name.setTextColor(0xff666666);
		name.setBackgroundDrawable(getEditTextBackground());
		name.setOnEditorActionListener(keyboardActionListener);
		name.addTextChangedListener(textChangedListener);
		
		ll.addView(name);
		
		step = checkout.getStepByInfo(StepInfo.CARD);
		// setCompoundDrawables draws a drawable only if its bounds are set, so the icon is loaded
		// with its intrinsic bounds.
		card.setCompoundDrawables(null, null, PagSegUtil.getDrawableFromClasspathWithIntrinsicBounds(getActivity(), "flag_visa"), null);
		card.setInputType(step.getType().getInputType());
		card.setFilters(new InputFilter[]{new InputFilter.LengthFilter(step.getMax())});
		card.setTypeface(PagSegUtil.getTypeface(getActivity(), "roboto_light"));
		// Accepts only the characters the step type lists as keys.
		card.setKeyListener(DigitsKeyListener.getInstance(step.getType().getKeys()));
		card.setPadding(dp10, dp10, dp10, dp10);
		card.setTextColor(0xff666666);
		card.setBackgroundDrawable(getEditTextBackground());
		card.setOnEditorActionListener(keyboardActionListener);
		card.addTextChangedListener(textChangedListener);
		
		ll.addView(card);
		
		// The literal "mm/yyyy" stays as the text until a picker moves, while month and year
		// already hold the default date.
		expiration.setText("mm/yyyy");
		expiration.setTypeface(PagSegUtil.getTypeface(getActivity(), "roboto_light"));
		expiration.setPadding(dp10, dp10, dp10, dp10);
		expiration.setTextColor(0xff666666);
		expiration.setBackgroundDrawable(getEditTextBackground());
		expiration.setOnEditorActionListener(keyboardActionListener);
		// The watcher lets picker-driven text changes re-run updateNextButtonStatus.
		expiration.addTextChangedListener(textChangedListener);
		expiration.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		
		
		ll.addView(expiration);
		
		LinearLayout.LayoutParams pickerLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		datePicker.setLayoutParams(pickerLP);
		datePicker.setOrientation(LinearLayout.HORIZONTAL);
		ll.addView(datePicker);
		
		// Defaults are the current month and index 0 of getYearsFromNow, which is the current
		// year.
		Calendar c = Calendar.getInstance();
		LinearLayout.LayoutParams npLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		monthPicker.setLayoutParams(npLP);
		monthPicker.setDisplayedValues(MONTHS_OF_THE_YEAR);
		monthPicker.setMinValue(0);
		monthPicker.setMaxValue(MONTHS_OF_THE_YEAR.length - 1);
		monthPicker.setValue(c.get(Calendar.MONTH));
		// Blocks focus on the pickers' inner text inputs, so values change only by scrolling and
		// no keyboard opens for them.
		monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		monthPicker.setGravity(Gravity.RIGHT);
		
		yearPicker.setLayoutParams(npLP);
		yearPicker.setDisplayedValues(getYearsFromNow());
		yearPicker.setMinValue(0);
		yearPicker.setMaxValue(getYearsFromNow().length - 1);
		yearPicker.setValue(0);
		yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		LinearLayout monthLL = new LinearLayout(getActivity());
		// Zero width with weight 1 gives each picker column half the row. The month column is
		// right-aligned so the two pickers meet at the middle.
		LinearLayout.LayoutParams monthLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		monthLL.setLayoutParams(monthLP);
		monthLL.setGravity(Gravity.RIGHT);
		monthLL.setOrientation(LinearLayout.VERTICAL);
		datePicker.addView(monthLL);
		monthLL.addView(monthPicker);
		LinearLayout yearLL = new LinearLayout(getActivity());
		LinearLayout.LayoutParams yearLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		yearLL.setLayoutParams(yearLP);
		yearLL.setOrientation(LinearLayout.VERTICAL);
		datePicker.addView(yearLL);
		yearLL.addView(yearPicker);
		
		// Both pickers get the same behaviour: either change rewrites the full date from both
		// current values.
		monthPicker.setOnValueChangedListener(datePickerListener());
		yearPicker.setOnValueChangedListener(datePickerListener());
		// The pickers' first values are sent when the buyer goes on without moving them.
		month.setText(StringUtils.lpad("00", "" + (monthPicker.getValue() + 1)));
		year.setText(getYearsFromNow()[yearPicker.getValue()]);
		
		step = checkout.getStepByInfo(StepInfo.CVV);
		if(step != null) {
			cvv.setInputType(step.getType().getInputType());
			cvv.setFilters(new InputFilter[]{new InputFilter.LengthFilter(step.getMax())});
			cvv.setTypeface(PagSegUtil.getTypeface(getActivity(), "roboto_light"));
			// Masks the typed CVV digits on screen.
			cvv.setTransformationMethod(PasswordTransformationMethod.getInstance());
			cvv.setPadding(dp10, dp10, dp10, dp10);
			cvv.setTextColor(0xff666666);
			cvv.setBackgroundDrawable(getEditTextBackground());
			cvv.setOnEditorActionListener(keyboardActionListener);
			cvv.addTextChangedListener(textChangedListener);
			
			ll.addView(cvv);
		}
		
		step = checkout.getStepByInfo(StepInfo.CPF);
		if(step != null) {
			// No length filter here; acceptance is left to CPFEditText.isValid in validate.
			cpf.setInputType(step.getType().getInputType());
			cpf.setTypeface(PagSegUtil.getTypeface(getActivity(), "roboto_light"));
			cpf.setPadding(dp10, dp10, dp10, dp10);
			cpf.setTextColor(0xff666666);
			cpf.setBackgroundDrawable(getEditTextBackground());
			cpf.setOnEditorActionListener(keyboardActionListener);
			cpf.addTextChangedListener(textChangedListener);
			
			ll.addView(cpf);
		}
		
		step = checkout.getStepByInfo(StepInfo.EMAIL);
		if(step != null) {
			email.setInputType(step.getType().getInputType());
			email.setFilters(new InputFilter[]{new InputFilter.LengthFilter(step.getMax())});
			email.setTypeface(PagSegUtil.getTypeface(getActivity(), "roboto_light"));
			email.setPadding(dp10, dp10, dp10, dp10);
			email.setTextColor(0xff666666);
			email.setBackgroundDrawable(getEditTextBackground());
			email.setOnEditorActionListener(keyboardActionListener);
			email.addTextChangedListener(textChangedListener);
			
			ll.addView(email);
		}
		
		step = checkout.getStepByInfo(StepInfo.PHONENUMBER);
		if(step != null) {
			phoneNumber.setTypeface(PagSegUtil.getTypeface(getActivity(), "roboto_light"));
			phoneNumber.setPadding(dp10, dp10, dp10, dp10);
			phoneNumber.setTextColor(0xff666666);
			phoneNumber.setBackgroundDrawable(getEditTextBackground());
			phoneNumber.setOnEditorActionListener(keyboardActionListener);
			phoneNumber.addTextChangedListener(textChangedListener);
			
			ll.addView(phoneNumber);
		}
		
		v = new View(getActivity());
		vLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
		v.setLayoutParams(vLayout);
		ll.addView(v);
		
		// This button replaces the one made in onCreateView; it is the instance laid out,
		// relabelled by buildCurrentStep and enabled by updateNextButtonStatus.
		next = new Button(getActivity());
		next.setText(checkout.hasNextStep() ? "Próximo" : "Pagar");
		next.setTypeface(PagSegUtil.getTypeface(getActivity(), "roboto_light"));
		
		next.setBackgroundDrawable(getGreenButton());
		next.setTextColor(0xffffffff);
		
		// Starts disabled; the updateNextButtonStatus call in onCreateView sets its real state.
		next.setEnabled(false);
		
		next.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				proceedToNextStep();
			}
		});
		ll.addView(next);
		
		rl.addView(ll);
		
		return rl;
	}
	
	/**
	 * Each call returns a new listener that reads both pickers. Example: month value 2 and year
	 * index 1 give "03/" plus the year after the current one.
	 */
	private OnValueChangeListener datePickerListener() {
		return new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				expiration.setText(StringUtils.lpad("00", "" + (monthPicker.getValue() + 1)) + "/" + getYearsFromNow()[yearPicker.getValue()]);
				
				// month and year are never added to the layout. They only carry the values that
				// are passed to pay() and saved in the state bundle; they start at the pickers' first
				// values.
				month.setText(StringUtils.lpad("00", "" + (monthPicker.getValue() + 1)));
				year.setText(getYearsFromNow()[yearPicker.getValue()]);
				
				// Enabled directly, since every month and year pair the pickers offer is accepted.
				next.setEnabled(true);
			}
		};
	}

	/**
	 * Builds 15 labels from the current year onward; index i holds current year + i, so for a
	 * current year Y, index 3 is Y+3. A new array is built on each call.
	 */
	private String[] getYearsFromNow() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		
		String[] years = new String[15];
		for(int i = 0; i < years.length; i++)
			years[i] = "" + (year + i);
		
		return years;
	}

	/**
	 * On the last step, only card, name, month, year and cvv go to pay. The cvv field is read even
	 * when there is no CVV step; it is then never shown and normally holds an empty string.
	 */
	private void proceedToNextStep() {
		if(checkout.hasNextStep()) {
			checkout.next();
			buildCurrentStep();
		}
		else {
			PagSegUtil.hideKeyboard(getActivity(), name);
			flowController.pay(card.getText().toString(), name.getText().toString(), month.getText().toString(), year.getText().toString(), cvv.getText().toString());
		}
	}
	
	/**
	 * At the first step nothing moves and only the keyboard is closed.
	 */
	private void proceedToPreviousStep() {
		if(checkout.hasPreviousStep()) {
			checkout.previous();
			buildCurrentStep();
		}
		else {
			PagSegUtil.hideKeyboard(getActivity(), name);
		}
	}
	
	/**
	 * Acts only on Next or Go, and only when the field passes validate for the current step.
	 * Returning true consumes the action; false leaves it to the default keyboard handling.
	 */
	private TextView.OnEditorActionListener keyboardActionListener = new TextView.OnEditorActionListener() {
		
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        if ((actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) && validate(v.getText(), checkout.getCurrentStep())) {
	        	proceedToNextStep();
	        	return true;
	        }
	        return false;
	    }
	}; 	
	
	/**
	 * Only afterTextChanged is used. Any field's change re-checks the button, including setText
	 * calls from restoreState and the pickers.
	 */
	private TextWatcher textChangedListener = new TextWatcher() {
		
		@Override
		public void afterTextChanged(Editable s) {
			updateNextButtonStatus();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
	};
	
	/**
	 * Checks run in order: minimum length when min is above 0, then an email check for EMAIL-typed
	 * steps, the phone and CPF widget checks, and finally a non-blank test. Example: with min 3,
	 * "ab" fails at the first check before any type check runs.
	 */
	private boolean validate(CharSequence sequence, StepVO currentStep) {
		if(currentStep.getMin() > 0 && sequence.length() < currentStep.getMin())
			return false;
		if(currentStep.getType() == StepType.EMAIL)
			return StringUtils.isEmailValid(sequence);
		else if(currentStep.getInfo() == StepInfo.PHONENUMBER)
			return ((PhoneEditText)currentEditText).getMCDU().length() == 4;
		else if(currentStep.getInfo() == StepInfo.CPF)
			return ((CPFEditText)currentEditText).isValid();
		return StringUtils.isNotBlank("" + sequence);
	}
	
	/**
	 * Stacks four rounded shapes with dp8 corners: a grey base, a white fill, a top and bottom
	 * dark fade, and a left and right dark fade. The side fades are clear between 30% and 70% of
	 * the width.
	 */
	private Drawable getScrollerBackground() {
		RoundRectShape rs = new RoundRectShape(new float[]{dp8,dp8,dp8,dp8,dp8,dp8,dp8,dp8}, null, null);
		
		ShapeDrawable edgesLR = new ShapeDrawable(rs);
		ShaderFactory sf = new ShaderFactory() {
			
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, width, 0, new int[] {0xa5000000, 0x00000000, 0x00000000, 0xa5000000}, new float[] {0f, 0.3f, 0.7f, 1f}, TileMode.REPEAT);
			}
		};
		edgesLR.setShaderFactory(sf);
		ShapeDrawable edgesTB = new ShapeDrawable(rs);
		ShaderFactory TB = new ShaderFactory() {
			
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, 0, height, new int[] {0x99000000, 0x00000000, 0x00000000, 0x99000000}, new float[] {0f, 0.1f, 0.9f, 1f}, TileMode.REPEAT);
			}
		};
		edgesTB.setShaderFactory(TB);
		ShapeDrawable button = new ShapeDrawable(rs);
		ShaderFactory saf = new ShaderFactory() {
			
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, 0, height - 2, new int[] {0xffffffff, 0xffffffff}, new float[] {0f, 1f}, TileMode.REPEAT);
			}
		};
		button.setShaderFactory(saf);
		ShapeDrawable shadow = new ShapeDrawable(rs);
		saf = new ShaderFactory() {
			
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, 0, height, new int[] {0xffcccccc, 0xffcccccc}, new float[] {0f, 1f}, TileMode.REPEAT);
			}
		};
		shadow.setShaderFactory(saf);
		return new LayerDrawable(new Drawable[]{shadow, button, edgesTB, edgesLR});
	}

	/**
	 * StateListDrawable uses the first state that matches, so pressed is listed before disabled
	 * and the empty state set comes last as the default. The disabled colours reuse the enabled
	 * RGB values with a low alpha byte.
	 */
	@SuppressWarnings("deprecation")
	private Drawable getGreenButton() {
		Drawable enabled = getButtonBackground(Color.parseColor("#7FC342"), Color.parseColor("#4F9C3F"));
		Drawable disabled = getButtonBackground(Color.parseColor("#217FC342"), Color.parseColor("#214F9C3F"));
		Drawable pressed = getButtonBackground(Color.parseColor("#7FC342"), Color.parseColor("#4F9C3F"), true);
		
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, pressed);
		states.addState(new int[] {-android.R.attr.state_enabled}, disabled);
		states.addState(new int[] { }, enabled);
		
		return states;
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private Drawable getEditTextBackground() {
		// All three gradient colours are equal, so the result is a solid white fill.
		if(Build.VERSION.SDK_INT > 9) {
			GradientDrawable layer1 = new GradientDrawable(
										GradientDrawable.Orientation.TL_BR,
										new int[] {0xffffffff, 0xffffffff, 0xffffffff});		   
			layer1.setCornerRadius(dp8);
			layer1.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			layer1.setCornerRadii(new float[]{dp8,dp8,dp8,dp8,dp8,dp8,dp8,dp8});
			layer1.setGradientCenter(0f, 0f); 
			layer1.setStroke(dp1, 0xffcccccc);
		
			return layer1;
		}
		else {
			
			RoundRectShape rs = new RoundRectShape(new float[]{dp8,dp8,dp8,dp8,dp8,dp8,dp8,dp8}, null, null);
			ShapeDrawable button = new ShapeDrawable(rs);
			ShaderFactory sf = new ShaderFactory() {
				
				@Override
				public Shader resize(int width, int height) {
					return new LinearGradient(0, 0, 0, height - 2, new int[] {0xffffffff, 0xffffffff}, new float[] {0f, 1f}, TileMode.REPEAT);
				}
			};
			button.setShaderFactory(sf);
			ShapeDrawable shadow = new ShapeDrawable(rs);
			sf = new ShaderFactory() {
				
				@Override
				public Shader resize(int width, int height) {
					return new LinearGradient(0, 0, 0, height, new int[] {0xffcccccc, 0xffcccccc}, new float[] {0f, 1f}, TileMode.REPEAT);
				}
			};
			shadow.setShaderFactory(sf);
			LayerDrawable ld = new LayerDrawable(new Drawable[]{shadow, button});
			// The grey layer fills the bounds and the white layer is inset dp1 on every side,
			// leaving a 1dp grey border.
			ld.setLayerInset(0, 0, 0, 0, 0);
			ld.setLayerInset(1, dp1, dp1, dp1, dp1);
			
			return ld;
		}
	}
	
	/**
	 * Unpressed form: both layers, with the shadow showing at the edges.
	 */
	private Drawable getButtonBackground(final int buttonColor, final int shadowColor) {
		return getButtonBackground(buttonColor, shadowColor, false);
	}
	
	/**
	 * The shadow layer is inset dp1 from the left and top, and the button layer dp1 from the right
	 * and bottom, so a 1dp strip of shadow colour shows on the right and bottom. When pressed,
	 * only the shadow layer is drawn, so the whole face takes the darker colour, shifted 1dp down
	 * and right.
	 */
	private Drawable getButtonBackground(final int buttonColor, final int shadowColor, boolean pressed) {
		RoundRectShape rs = new RoundRectShape(new float[]{dp8,dp8,dp8,dp8,dp8,dp8,dp8,dp8}, null, null);
		ShapeDrawable button = new ShapeDrawable(rs);
		ShaderFactory sf = new ShaderFactory() {
			
			@Override
			public Shader resize(int width, int height) {
				// A two-stop gradient of a single colour draws as a solid fill.
				return new LinearGradient(0, 0, 0, height, new int[] {buttonColor, buttonColor}, new float[] {0f, 1f}, TileMode.REPEAT);
			}
		};
		button.setShaderFactory(sf);
		ShapeDrawable shadow = new ShapeDrawable(rs);
		sf = new ShaderFactory() {
			
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, 0, height, new int[] {shadowColor, shadowColor}, new float[] {0f, 1f}, TileMode.REPEAT);
			}
		};
		shadow.setShaderFactory(sf);
		LayerDrawable ld = new LayerDrawable(pressed ? new Drawable[]{shadow} : new Drawable[]{shadow, button});
		ld.setLayerInset(0, dp1, dp1, 0, 0);
		if(!pressed)
			ld.setLayerInset(1, 0, 0, dp1, dp1);
		
		return ld;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-applied on every resume, so the keyboard keeps resizing the window after the fragment
		// returns to the foreground.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Fills the bundle before super so that all keys are in place when the framework stores
		// it.
		persistState(outState);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Keys must match restoreState, and "pagSeguroContainer", "request" and "business" also match
	 * loadParams. Hidden month and year are saved, as are checkout (which carries the current
	 * step) and businessContext. flowController is not saved; loadParams rebuilds it from the
	 * arguments.
	 */
	private void persistState(@SuppressWarnings("hiding") Bundle outState){
		if(outState != null){
			outState.putInt("pagSeguroContainer", pagSeguroContainer);
			outState.putParcelable("request", request);
			
			outState.putString("card", card.getText().toString());
			outState.putString("name", name.getText().toString());
			outState.putString("month", month.getText().toString());
			outState.putString("year", year.getText().toString());
			outState.putString("expiration", expiration.getText().toString());
			outState.putString("email", email.getText().toString());
			outState.putString("phoneNumber", phoneNumber.getText().toString());
			outState.putString("cpf", cpf.getText().toString());
			outState.putString("cvv", cvv.getText().toString());
			
			outState.putSerializable("checkout", checkout);
			outState.putSerializable("business", businessContext);
		}
	}
	
	/**
	 * Runs after buildAllSteps, so restored texts overwrite the pickers' defaults and fire the
	 * text watchers. Swapping in the saved checkout keeps the step the user had reached.
	 */
	private void restoreState(@SuppressWarnings("hiding") Bundle in){
		if(in != null){
			pagSeguroContainer = in.getInt("pagSeguroContainer");
			request = in.getParcelable("request");

			card.setText(in.getString("card"));
			name.setText(in.getString("name"));
			month.setText(in.getString("month"));
			year.setText(in.getString("year"));
			expiration.setText(in.getString("expiration"));
			email.setText(in.getString("email"));
			phoneNumber.setText(in.getString("phoneNumber"));
			cpf.setText(in.getString("cpf"));
			cvv.setText(in.getString("cvv"));
			
			checkout = (Checkout) in.getSerializable("checkout");
			businessContext = (BusinessContext) in.getSerializable("business");
		}
	}
	
	/**
	 * Runs on each onCreateView that has arguments, so each created view gets a new, started
	 * FlowController.
	 */
	private void loadParams(@SuppressWarnings("hiding") Bundle inState){
		if(inState != null){
			pagSeguroContainer = inState.getInt("pagSeguroContainer");
			request = inState.getParcelable("request");
			businessContext = (BusinessContext) inState.getSerializable("business");
			
			flowController = new FlowController(businessContext, getActivity(), pagSeguroContainer);
			flowController.start();
		}
	}

	/**
	 * Enabled when the step has no text field, as with EXPIRATION, or when its field passes
	 * validate. Example: with a step minimum of 3, "ab" disables it and "abc" can enable it.
	 */
	private void updateNextButtonStatus() {
		next.setEnabled((currentEditText != null && validate(currentEditText.getText(), checkout.getCurrentStep())) || currentEditText == null);
	}

	/**
	 * 
	 * @return true if should finish
	 */
	public boolean onBackPressed() {
		// Returns false after stepping back a step, so the host stays on screen. It returns true
		// at the first step, or when no checkout exists yet, leaving the back key to the host.
		if(checkout != null && checkout.hasPreviousStep()) {
			proceedToPreviousStep();
			return false;
		}
		else
			return true;
	}
}
