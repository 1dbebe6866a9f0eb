package br.com.obnelia.ps.library.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import br.com.obnelia.ps.library.storage.DataStorageApp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;

public class PagSegUtil {

	private static HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

	
	// Constants
	public static final String TRANSACTION_FLAG = "TRANSACTION_FLAG";

	public static final BigDecimal MIN_PAYMENT_VALUE = new BigDecimal(1);

	public static final BigDecimal MIN_INSTALLMENT = new BigDecimal(5);

	public static final BigDecimal MIN_INSTALLMENT_RATE = new BigDecimal(10);
	
	public static final String DISABLED_APPLICATION_CODE = "2021";
	
	public static final String BLOCKED_USER_CODE = "3013";

	public static final String SERVER_PROCESSING_CODE = "3017";

	public static final String BRAZILIAN_DATE_MASK_PATTERN = "dd/MM/yyyy";

	public static final String BRAZILIAN_TIME_MASK_PATTERN = "HH:mm";

	public static final String BRAZILIAN_DATE_TIME_MASK_PATTERN = "dd/MM/yyyy HH:mm:ss";

	public static final String DATE_PART = "ddMMyyyy";

	public static final String REVERSE_DATE_PART = "yyyyMMdd";

	public static final String TIME_PART = "HHmmss";

	public static final String FULL_DATETIME_PART = "yyyyMMddHHmmssSSS";

	public static final String REGEX_ONLY_NON_DIGITS = "[A-Za-z$,.]";

	public static final String REGEX_ONLY_DIGITS = "^\\d+$";

	public static final int NEXT_ACTIVITY_DELAY = 3000;

	public static final int PROCESSING_DELAY = 1500;

	private static final String FILE_NAME_DEVICE_ID = "ps.system";

	private static final String DIR_NAME_DEVICE_ID = "/PS";
	
	private static final SimpleDateFormat sdfHistory = new SimpleDateFormat("HH'h'mm dd/MM/yyyy");

	private static final SimpleDateFormat sdfHistoryDetail = new SimpleDateFormat("dd/MM/yyyy - HH:mm");

	public static boolean validadeField(EditText txt) {
		if (txt.getText().toString() != null && !"".equals(txt.getText().toString())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Return the IMEI as identity, or the Android ID when the IMEI is unavailable
	 */
	public static String getIMEI(Context context) {

		String deviceId = null;

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			deviceId = tm.getDeviceId();
		}

		if (deviceId == null || deviceId.length() == 0) {
			deviceId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}

		return deviceId;
	}

	/**
	 * Starts a web browser's activity
	 * 
	 * @param act
	 *            the calling activity
	 * @param url
	 *            the url to request
	 */
	public static void callWebBrowser(Activity act, String url) {
		Intent browserIntent = new Intent("android.intent.action.VIEW",
				Uri.parse(url));
		act.startActivity(browserIntent);
	}

	/**
	 * Verify network connectivity status
	 * 
	 * @param act
	 *            the calling Activity
	 */
	public static boolean isOnline(Activity act) {
		ConnectivityManager conMgr = (ConnectivityManager) act
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// se tiver conectado
		return conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected();
	}

	/**
	 * Create a DecimalFormat to BigDecimal value
	 * 
	 * @return a DecimalFormat instance
	 */
	private static NumberFormat createNumberFormat() {
		DecimalFormat numberFormat = (DecimalFormat) DecimalFormat
				.getInstance(Locale.ENGLISH);
		numberFormat.setGroupingUsed(false);
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setParseIntegerOnly(false);
		numberFormat.setParseBigDecimal(true);
		return numberFormat;
	}

	/**
	 * Create a DecimalFormat to BigDecimal value to show in some screen
	 * 
	 * @return a DecimalFormat instance
	 */
	private static NumberFormat createNumberFormatToScreen() {
		DecimalFormat numberFormat = (DecimalFormat) DecimalFormat
				.getInstance();
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setDecimalSeparator(',');
		decimalFormatSymbols.setGroupingSeparator('.');
		numberFormat.setDecimalFormatSymbols(decimalFormatSymbols);
		numberFormat.setGroupingUsed(true);
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setParseIntegerOnly(false);
		numberFormat.setParseBigDecimal(true);
		return numberFormat;
	}

	/**
	 * Convert a BigDecimal value to String
	 * 
	 * @param number
	 *            the BigDecimal value to convert
	 * @return the string representation of the BigDecimal value
	 */
	public static String convertNumberToString(BigDecimal number) {
		return createNumberFormat().format(number);
	}

	/**
	 * Round a BigDecimal value to BigDecimal value
	 * 
	 * @param number
	 *            the BigDecimal value to convert
	 * @return rounded BigDecimal value
	 */
	public static BigDecimal formatBigDecimal(BigDecimal number) {
		return number.setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Convert a BigDecimal value showing in screen
	 * 
	 * @param number
	 *            the BigDecimal value to convert
	 * @return the formatted string for the screen
	 */
	public static String convertNumberToScreen(BigDecimal number) {
		return createNumberFormatToScreen().format(number);
	}

	/**
	 * Return a date in Brazilian date mask format from a calendar object
	 * 
	 * @param calendar
	 *            the calendar to convert
	 * @return a String representation of the calendar in Brazilian date mask
	 *         format
	 */
	@SuppressLint("SimpleDateFormat")
	public static String retrieveBrazilianDate(Calendar calendar) {
		SimpleDateFormat sdf = new SimpleDateFormat(BRAZILIAN_DATE_MASK_PATTERN);
		return sdf.format(calendar.getTime());
	}

	/**
	 * Remove the decimal points from a BigDecimal value
	 * 
	 * @param number
	 *            the BigDecimal to remove the decimal points
	 * @return a String representation of the BigDecimal value without decimal points
	 */
	public static String convertToPlainValue(BigDecimal number) {
		return number.toPlainString().replace(".", "");
	}

	/**
	 * Format a calendar value to a string in some mask
	 * 
	 * @param calendar
	 *            the calendar value to convert
	 * @param mask
	 *            the string mask to convert
	 * @return a String representation of the string mask
	 */
	@SuppressLint("SimpleDateFormat")
	public static String convertToPlainDate(Calendar calendar, String mask) {
		SimpleDateFormat sdf = new SimpleDateFormat(mask);
		return sdf.format(calendar.getTime());
	}

	/**
	 * Return a hour in Brazilian date mask format from a calendar object
	 * 
	 * @param calendar
	 *            the calendar to convert
	 * @return a String representation of the calendar in Brazilian hour mask
	 *         format
	 */
	@SuppressLint("SimpleDateFormat")
	public static String retrieveBrazilianTime(Calendar calendar) {
		SimpleDateFormat sdf = new SimpleDateFormat(BRAZILIAN_TIME_MASK_PATTERN);
		return sdf.format(calendar.getTime());
	}

	/**
	 * Return the current datetime in Brazilian date mask format
	 * 
	 * @return a String representation of the system current hour in Brazilian
	 *         hour mask format
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getCurrentHourDate() {
		SimpleDateFormat sdf = new SimpleDateFormat(
				BRAZILIAN_DATE_TIME_MASK_PATTERN);
		return sdf.format(new Date());
	}

	/**
	 * Convert a String mask date to calendar
	 * 
	 * @return a calendar with the datetime mask
	 */
	@SuppressLint("SimpleDateFormat")
	public static Calendar convertCalendar(String datetimeMask)
			throws ParseException {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(
				BRAZILIAN_DATE_TIME_MASK_PATTERN);
		calendar.setTime(sdf.parse(datetimeMask));
		return calendar;
	}

	/**
	 * Convert a numeric string into a string currency
	 * 
	 * @param cleanString
	 *            the string to convert
	 * @return the currency string wit decimal point
	 */
	public static String formatNumberToCurrency(String cleanString) {

		double parsed = Double.parseDouble(cleanString.replaceAll(
				"[^0-9]", ""));
		return NumberFormat.getCurrencyInstance(new Locale("pt", "BR"))
				.format((parsed / 100)).replace("R$", "R$ ");
	}

	/**
	 * Convert a numeric BigDecimal into a string currency
	 * 
	 * @param number
	 *            the number to convert
	 * @return the currency string wit decimal point
	 */
	public static String formatNumberToCurrency(BigDecimal number) {
		String cleanString = NumberFormat.getCurrencyInstance(
				new Locale("pt", "BR")).format(number);
		return cleanString.replace("R$", "R$ ");
	}

	public static String formatNumberToString(BigDecimal number) {

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());

		otherSymbols.setDecimalSeparator('.');

		otherSymbols.setGroupingSeparator('\u0000');

		DecimalFormat df = new DecimalFormat("#.00", otherSymbols);

		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		df.setGroupingUsed(false);

		return df.format(number);
	}

	/**
	 * Convert a numeric string into a currency string with installment
	 * mechanism
	 * 
	 * @param installment
	 *            the installment number
	 * @param string
	 *            the value to convert
	 * @return a currency string wit decimal point and with n installment
	 */
	public static String formatCurrencyWithInstallment(int installment, String string) {

		String cleanString = NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(getInstallmentAmount(installment, string)).replace("R$", "R$ ");
		return (installment + "x " + cleanString);
	}

	/**
	 * Convert a BigDecimal number into a string currency with installment
	 * mechanism
	 * 
	 * @param installment
	 *            the installment number
	 * @param bigDecimal
	 *            the number to convert
	 * @return a currency string wit decimal point and with n installment
	 */
	public static String formatCurrencyInstallment(BigDecimal bigDecimal, int installment) {

		String cleanString = NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(bigDecimal).replace("R$", "R$ ");
		return (installment + "x " + cleanString);
	}

	/**
	 * Return the installment amount for a money string
	 * 
	 * @param installment
	 *            the installment number
	 * @param value
	 *            the amount to extract
	 * @return a BigDecimal value of the installment
	 */
	public static BigDecimal getInstallmentAmount(int installment, String value) {

		return getInstallmentAmount(installment, new BigDecimal(value.replaceAll("[^0-9]", "")).divide(new BigDecimal(100)));
	}

	/**
	 * Return the installment amount for a money BigDecimal
	 * 
	 * @param installment
	 *            the installment number
	 * @param bigDecimal
	 *            the amount to extract
	 * @return a BigDecimal value of the installment
	 */
	public static BigDecimal getInstallmentAmount(int installment, BigDecimal bigDecimal) {

		return bigDecimal.divide(new BigDecimal(installment), 2, RoundingMode.UP);
	}

	/**
	 * Convert a currency string into a BigDecimal value
	 * 
	 * @param value
	 *            the value to convert
	 * @return a BigDecimal value converted
	 */
	public static BigDecimal convertCurrencyToNumber(String value) {
		return new BigDecimal(value.replaceAll("[^0-9]", "")).divide(
				new BigDecimal(100), 2, RoundingMode.UNNECESSARY);
	}

	/*
	 * Convert Density Pixels (Dp) into Pixel
	 */
	public static int convertDpToPixel(Context ctx, int dp) {
		Resources resources = ctx.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, metrics);
	}
	
	public static void hideKeyboard(Activity act, View view) {
	    InputMethodManager imm = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	public static View.OnTouchListener hideKeyboardListener(final Activity act){
	    return new View.OnTouchListener() {
	        public boolean onTouch(View view, MotionEvent event) {
	        	PagSegUtil.hideKeyboard(act, view);
	            return false;
	        }
	    };
	}
	
	public static void showKeyboard(Context context, EditText edText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * get system Property
	 * 
	 * @param propName
	 *            the property name
	 * @return the property value, or an empty string on failure
	 */
	public static String getSystemProperty(String propName) {
		try {
			Class systemProperties = Class.forName("android.os.SystemProperties");

			Class[] paramTypes = new Class[1];
			paramTypes[0] = String.class;
			Method get = systemProperties.getMethod("get", paramTypes);

			Object[] params = new Object[1];
			params[0] = propName;

			return (String) get.invoke(systemProperties, params);
		} catch (Exception ex) {
			return "";
		}
	}

	@SuppressWarnings("deprecation")
	public static void maskWithPassword(EditText edText){
		edText.setInputType(InputType.TYPE_CLASS_NUMBER);
		edText.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	public static void enableIntent(Context context, Class<?> cls) {
		context.getPackageManager().setComponentEnabledSetting(
				new ComponentName(context, cls), 
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
				PackageManager.DONT_KILL_APP);
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static Menu createMenuInstance(Context context) {
		try {
			Class<?> menuBuilderClass = Class.forName("com.android.internal.view.menu.MenuBuilder");
			Constructor<?> constructor = menuBuilderClass.getDeclaredConstructor(Context.class);
			return (Menu) constructor.newInstance(context);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
	
	public static boolean isLogged(Context context) {
		return !"".equals(DataStorageApp.getUserName(context));
	}

	public static boolean isLaunchedByHistory(Activity activity) {
		return (activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
	}

	public static String calculateDeviceId(Context context) {

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imeiMask = MaskValueIDeviceEnum.ESN_IMEI.getMask(tm.getDeviceId());
		String hardwareMask = MaskValueIDeviceEnum.HARDWARE.getMask(Build.HARDWARE);
		String modelMask = MaskValueIDeviceEnum.MODEL.getMask(Build.MODEL);
		String macOsMask = MaskValueIDeviceEnum.WIFI_MAC_ADDRESS.getMask(getWifiMacAddress(context));

		long deviceIdMask = (hardwareMask.hashCode() & modelMask.hashCode()) & 0xFFFFFFFFL;
		UUID deviceUuid = new UUID(((long)imeiMask.hashCode()<<32) | deviceIdMask, ((long)macOsMask.hashCode()<<32));

		String deviceID = deviceUuid.toString().replace("-", "");
		backupDeviceID(context, deviceID);

		return deviceID;
	}

	private static void backupDeviceID(Context context, String deviceID) {
		try {
			exportDeviceID(context.getFilesDir(), deviceID);
			if (isSDPresent()) {
				exportDeviceID(Environment.getExternalStorageDirectory(), deviceID);
			}
		} catch (IOException e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Check if exists an SD Card
	 * 
	 * @return true if successful; false otherwise
	 */
	public static boolean isSDPresent() {
		return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));

	}

	private static void exportDeviceID(File baseDir, String deviceID) throws IOException {
		File dir = new File(baseDir + DIR_NAME_DEVICE_ID);
		File file = new File(baseDir + DIR_NAME_DEVICE_ID, FILE_NAME_DEVICE_ID);

		if(!dir.exists()) {
			dir.mkdirs();
		}

		if(!file.exists()) {
			file.createNewFile();
		}

		BufferedWriter bfWriter = new BufferedWriter(new FileWriter(file));
		try {
			bfWriter.flush();
			bfWriter.write(deviceID);
		} finally {
			bfWriter.close();
		}
	}

	public static String readDeviceID(Context context) {

		String prefsDeviceId = DataStorageApp.getDeviceID(context);

		if(!prefsDeviceId.equals("")) {
			return prefsDeviceId;
		}

		/* Tenta ler o file área interna */
		String deviceID = null;
		try {
			String pathExt = Environment.getExternalStorageDirectory() + DIR_NAME_DEVICE_ID;
			String pathInt = context.getFilesDir() + DIR_NAME_DEVICE_ID;

			File fileExt = new File(pathExt, FILE_NAME_DEVICE_ID);
			File fileInt = new File(pathInt, FILE_NAME_DEVICE_ID);

			File file = null;

			/* Verificando se o arquivo existe na memória interna ou externa */
			if(fileInt.exists()) {
				file = fileInt;
			} else if(fileExt.exists()) {
				file = fileExt;
			} else {
				return checkDeviceID(context);
			}

			BufferedReader bfReader = new BufferedReader(new FileReader(file));
			deviceID = bfReader.readLine();
			bfReader.close();

			return deviceID;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return deviceID;
	}


	/**
	 * Check if exists a file in internal or external file system to see deviceID
	 * 
	 * @see readDeviceID
	 * @return the device ID, or null if it could not be read
	 */
	public static String checkDeviceID(Context context) {
		String deviceID = null;

		try {
			String pathExt = Environment.getExternalStorageDirectory()
					+ DIR_NAME_DEVICE_ID;
			String pathInt = context.getFilesDir() + DIR_NAME_DEVICE_ID;

			File fileExt = new File(pathExt, FILE_NAME_DEVICE_ID);
			File fileInt = new File(pathInt, FILE_NAME_DEVICE_ID);

			File file = null;

			String prefsDeviceID = DataStorageApp.getDeviceID(context);

			boolean flagCopyFileInt = false;
			boolean flagCopyFileExt = false;

			/* Verificando se o arquivo existe na memória interna ou externa */
			if (fileInt.exists()) {

				file = fileInt;

				if (!fileExt.exists()) {
					flagCopyFileExt = true;
				}

			} else if (fileExt.exists()) {

				file = fileExt;
				flagCopyFileInt = true;

			} else {
				if(!prefsDeviceID.equals("")) {
					deviceID = prefsDeviceID;
				} else {
					deviceID = calculateDeviceId(context);
				}
			}

			if (file != null) {
				BufferedReader bfReader = new BufferedReader(new FileReader(file));

				deviceID = bfReader.readLine();
				bfReader.close();
			}

			if (prefsDeviceID.equals("")) {
				DataStorageApp.setDeviceID(context, deviceID);
			}

			/* Create other file in the other memory if not exist */
			if (flagCopyFileInt) {
				exportDeviceID(context.getFilesDir(), deviceID);
			}

			if (flagCopyFileExt && isSDPresent()) {
				exportDeviceID(Environment.getExternalStorageDirectory(), deviceID);
			}

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (NullPointerException e) {
		}
		return deviceID;
	}

	/**
	 * Utility: return the Wi-Fi MAC address
	 * 
	 * @param context
	 *            used to get the Wifi Manager
	 * 
	 * @return String the Wi-Fi MAC address, or null if there is no Wifi Manager
	 */
	public static String getWifiMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return null;
		}

		WifiInfo wInfo = wifiManager.getConnectionInfo();

		return wInfo.getMacAddress();
	}

	public static String getCreditCardResource(String card) {

		TreeSet<String> FLAGS = new TreeSet<String>();

		FLAGS.add("visa");
		FLAGS.add("mastercard");
		FLAGS.add("amex");
		FLAGS.add("diners");
		FLAGS.add("hipercard");
		FLAGS.add("aura");
		FLAGS.add("banricompras");
		FLAGS.add("elo");
		FLAGS.add("brasilcad");
		FLAGS.add("cabal");
		FLAGS.add("fortbr");
		FLAGS.add("maestro");
		FLAGS.add("personal");

		if (FLAGS.contains(card)) {
			return "flag_" + card;
		} else {
			return "flag_na";
		}
	}

	public static String formatDateHistory(Date date) {
		return (date != null ? sdfHistory.format(date) : "");
	}

	public static String formatDateHistoryDetail(Date date) {
		return (date != null ? sdfHistoryDetail.format(date) : "");
	}
	
	public static String formatAddress(String logradouro, String numero, String complemento, String cep, String bairro, String cidade, String uf) {
		String result = "";
		
		String mask = "{0}, {1} - {2} - {3}/{4} - {5}";
		
		result = MessageFormat.format(mask, new String[] {
				logradouro,
				numero + (StringUtils.isNotBlank(complemento) ? " " + complemento : ""),
				bairro,
				cidade,
				uf,
				PagSegUtil.formatZipCode(cep)
		});
				
		return result;
	}
	
	public static String formatZipCode(String zipCode) {
		String result = zipCode;

		if (StringUtils.isNotBlank(zipCode) && zipCode.length() == "99999999".length()) {
			result = zipCode.substring(0, 5) + "-" + zipCode.substring(5);
		}

		return result;
	}
	
	public static String formatCPF(String cpf) {
		String result = cpf;
		
		if (StringUtils.isNotBlank(cpf) && cpf.length() >= 11) {
			result = cpf.replaceAll("[^0-9]+", "");
			result = result.replaceAll("([0-9]{3})([0-9]{3})([0-9]{3})([0-9]{2})", "$1.$2.$3-$4");
		}
		
		return result;
	}
	
	public static String formatCPFMask(String cpf) {
		String result = cpf;
		
		if (StringUtils.isNotBlank(cpf) && cpf.length() >= 11) {
			result = cpf.replaceAll("[^0-9]+", "");
			result = result.replaceAll("([0-9]{3})([0-9]{3})([0-9]{3})([0-9]{1})([0-9]{1})", "$1.XXX.XXX-X$5");
		}
		
		return result;
	}
	
	public static String formatHistoryToken(String historyToken) {
		String result = historyToken;
		
		if (StringUtils.isNotBlank(historyToken) && historyToken.length() >= 32) {
			result = historyToken.replaceAll("[^A-F0-9]+", "");
			result = result.replaceAll("([A-F0-9]{8})([A-F0-9]{4})([A-F0-9]{4})([A-F0-9]{4})([A-F0-9]{12})", "$1-$2-$3-$4-$5");
		}
		
		return result;
	}
	
	
	public static String getVersionName(Context context) {
		String result = "99.99.99";
		
    	try {
    	    result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    	} catch (Throwable t) {
    	}

		return result;
	}
	

	public static Drawable getDrawableFromClasspathWithIntrinsicBounds(Context context, String filename) {
		Drawable drawable = null;
		
		BitmapFactory.Options o = getBitmapOptions(context);
		String path = getBitmapPath(filename, o);
		
		Log.d("LIBRARY", "path: " + path);

		InputStream is = PagSegUtil.class.getClassLoader().getResourceAsStream(path);

		Log.d("LIBRARY", "is: " + is);
		
		drawable = BitmapDrawable.createFromResourceStream(null, null, is, filename, o);
		if (is != null) {
			try { is.close(); } catch (IOException e) { }
		}
		if (drawable != null) {
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
		
		return drawable;
	}

	public static Bitmap getBitmapFromClasspath(Context context, String filename) {
		Bitmap bitmap = null;
		
		BitmapFactory.Options o = getBitmapOptions(context);
		String path = getBitmapPath(filename, o);
		
		Log.d("LIBRARY", "path: " + path);

		InputStream is = PagSegUtil.class.getClassLoader().getResourceAsStream(path);

		Log.d("LIBRARY", "is: " + is);
		
		if (is != null) {
			bitmap = BitmapFactory.decodeStream(is, null, o);
			try { is.close(); } catch (IOException e) { }
			Log.d("LIBRARY", "bitmap: " + bitmap);
		}
		
		return bitmap;
	}

	private static String getBitmapPath(String filename, BitmapFactory.Options options) {
		return "img/" + (options.inDensity == DisplayMetrics.DENSITY_XXHIGH ? "xxhdpi" : "hdpi") + "/" + filename + ".png";
	}

	private static BitmapFactory.Options getBitmapOptions(Context context) {
		int density = context.getResources().getDisplayMetrics().densityDpi;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inScreenDensity = density;
		o.inTargetDensity = density;
		
		switch (density) {
		case DisplayMetrics.DENSITY_LOW:
		case DisplayMetrics.DENSITY_MEDIUM:
		case DisplayMetrics.DENSITY_TV:
		case DisplayMetrics.DENSITY_HIGH:
			o.inDensity = DisplayMetrics.DENSITY_HIGH;
			break;
			
		default:
			o.inDensity = DisplayMetrics.DENSITY_XXHIGH;
			break;
		}
		return o;
	}
	
	public static Typeface getTypeface(Context ctx, String filename) {
		Typeface tf = typefaces.get(filename);
		
		if (tf == null) {
			try {
				
				String path = "font/" + filename;
				
				InputStream is = PagSegUtil.class.getClassLoader().getResourceAsStream(path);
				
				File outputDir = ctx.getCacheDir();
				File fontFile = File.createTempFile("font", filename, outputDir);

				OutputStream out = new FileOutputStream(fontFile);
				
				try {
					int len = 0;
					byte[] buf = new byte[1024];
					while ((len = is.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					out.close();

					is.close();
				}
				
				tf = Typeface.createFromFile(fontFile);
				if (tf != null) {
					typefaces.put(filename, tf);
				}
			} catch (Exception e) { }
		}
		
		if (tf == null) {
			// fallback
			tf = Typeface.defaultFromStyle(Typeface.NORMAL);
		}

		return tf;
	}
	

	public static void dismissDialog(Dialog diag) {
		if (diag != null && diag.isShowing()) {
			diag.dismiss();
		}
	}

	/**
	 * Retorna a data relativa a data de hj em milis
	 * @param relativeQuantity quantidade relativa
	 * @param field campo Calendar que será usado para o cálculo da data relativa
	 */
	public static long getRelativeDate(int relativeQuantity, int field) {
		Calendar c = Calendar.getInstance();
		c.add(field, relativeQuantity);
		
		return c.getTimeInMillis();
	}	

}
