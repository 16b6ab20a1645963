package com.bratavia.wateratmrechargebluetooth.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

public class SessionManager {
	// Shared Preferences
	SharedPreferences pref;

	// Editor for Shared preferences
	SharedPreferences.Editor editor;

	// Context
	Context _context;

	// Shared pref mode
	int PRIVATE_MODE = Context.MODE_PRIVATE;

	/**
	 * These strings are the stored names; renaming one strands values already written under the
	 * old name.
	 */
	private static final String KEY_IS_LOGGEDIN="isLoggedIn";
	private TextView register_status;
	public static final String ACCESS_REG_NAME = "REGISTRATION_STATE";
	public static final String ACCESS_ACTIVATION_CODE = "ACTIVATION_CODE";
	private static final String USER_ID = "User_Id";
	private static final String USER_NAME = "User_Name";

	//Extra Details
	private static final String USER_WHOLE_NAME = "User_Whole_Name";
	private static final String USER_ADDRESS = "User_Address";
	private static final String USER_COUNTRY = "User_Country";
	private static final String USER_STATE = "User_State";
	private static final String USER_CITY = "User_City";
	private static final String USER_PIN = "User_Pin";
	private static final String USER_MOBILE = "User_Mobile";
	private static final String USER_COMMENT = "User_Comment";
	private static final String USER_GENDER = "User_Gender";
	private static final String USER_EMAIL = "User_Email";
	private static final String USER_IDOL = "User_Idol";
	private static final String USER_INSTITUTE = "User_Institute";
	private static final String USER_WILLING_TO_TRAVEL = "User_Willing_To_Travel";
	private static final String USER_DOBYEAR = "User_DOBYear";
	private static final String USER_DOBMONTH = "User_DOBMonth";
	private static final String USER_DOBDATE = "User_Date";

	private static final String USER_EMP_ID = "User_Emp_Id";

	// Sharedpref file name
	public static final String ACCOUNT_PREFS_NAME = "prefs";

	/**
	 * All setters queue on the single editor created here; nothing is stored, or visible through
	 * the getters, until commitAll runs.
	 */
	public SessionManager(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(ACCOUNT_PREFS_NAME, PRIVATE_MODE);
		editor = pref.edit();
	}

	//Set All Sharedvalues Empty
	public void setAllEmpty(){
		// Uses a fresh editor, so values still queued on the shared editor survive the clear and a
		// later commitAll writes them back.
		SharedPreferences.Editor edit = pref.edit();
		edit.clear();
		edit.commit();
	}

	/**
	 * isLoggedIn keeps returning the old value until commitAll.
	 */
	public void setLogin(boolean isLoggedIn) {
		editor.putBoolean(KEY_IS_LOGGEDIN, isLoggedIn);
		Log.d("Session Modified", "User login session modified!");
	}

	public void commitAll() {
		// Synchronous disk write of everything queued by the save and set methods.
		editor.commit();
	}

	//Email
	public void setLoginEmail(String Email)
	{
		editor.putString(USER_EMAIL, Email);
		Log.d("Session Modified", "User login session email set!");
	}

	//Login
	public boolean isLoggedIn() {
		return pref.getBoolean(KEY_IS_LOGGEDIN, false);
	}

	//Return the Email
	public String getloginEmail(){
		// Null until an email has been committed.
		return pref.getString(USER_EMAIL, null);
	}

	//Set User Id
	public void saveUserId(String UserId) {
		editor.putString(USER_ID, UserId);
	}

	//Set User Name
	public void saveUserName(String UserName) {
		editor.putString(USER_NAME, UserName);
	}

	//Set User Whole Name
	public void saveUserWholeName(String userWholeName) {
		editor.putString(USER_WHOLE_NAME, userWholeName);
	}

	//Set User Address
	public void saveUserAddress(String userAddress) {
		editor.putString(USER_ADDRESS, userAddress);
	}

	//Set User Country
	public void saveUserCountry(String userCountry) {
		editor.putString(USER_COUNTRY, userCountry);
	}

	//Set User State
	public void saveUserState(String userState) {
		editor.putString(USER_STATE, userState);
	}

	//Set User City
	public void saveUserCity(String userCity) {
		editor.putString(USER_CITY, userCity);
	}

	//Set User Pin
	public void saveUserPin(String userPin) {
		editor.putString(USER_PIN, userPin);
	}

	//Set User Mobile
	public void saveUserMobile(String userMobile) {
		editor.putString(USER_MOBILE, userMobile);
	}

	//Set User Comment
	public void saveUserComment(String userComment) {
		editor.putString(USER_COMMENT, userComment);
	}

	//Set User Idol
	public void saveUserIdol(String userIdol) {
		editor.putString(USER_IDOL, userIdol);
	}

	//Set User Institute
	public void saveUserInstitute(String userInstitute) {
		editor.putString(USER_INSTITUTE, userInstitute);
	}

	//Set User Willing To Travel
	public void saveUserWillingToTravel(String willingToTravel) {
		editor.putString(USER_WILLING_TO_TRAVEL, willingToTravel);
	}

	//Set User Gender
	public void saveUserGender(String UserGender) {
		editor.putString(USER_GENDER, UserGender);
	}

	//Set User DOB Year
	public void saveUserDOBYear(String DOBYear) {
		editor.putString(USER_DOBYEAR, DOBYear);
	}

	//Set User DOB Month
	public void saveUserDOBMonth(String DOBMonth) {
		editor.putString(USER_DOBMONTH, DOBMonth);
	}

	//Set User DOB Date
	public void saveUserDOBDate(String DOBDate) {
		editor.putString(USER_DOBDATE, DOBDate);
	}

	//Set activation code
	public void saveUserEmpId(String activationCode) {
		// Stored under ACCESS_ACTIVATION_CODE and read back by getUserEmpId; USER_EMP_ID belongs
		// to saveUserEmployeeId.
		editor.putString(ACCESS_ACTIVATION_CODE, activationCode);
	}

	//Set User Employee Id
	public void saveUserEmployeeId(String userEmployeeId) {
		editor.putString(USER_EMP_ID, userEmployeeId);
	}

	public String getUserEmployeeId(){
		// Empty string, not null, when unset.
		return pref.getString(USER_EMP_ID,"");
	}

	//Return activation code
	public String getUserEmpId()
	{
		return pref.getString(ACCESS_ACTIVATION_CODE,"");
	}
	//Return User Id
	public String getUserId(){
		// Empty string when unset, unlike getUserName, which returns null.
		return pref.getString(USER_ID,"");
	}
	//Return User Name
	public String getUserName(){
		return pref.getString(USER_NAME, null);
	}
	//Return User Whole Name
	public String getUserWholeName(){
		return pref.getString(USER_WHOLE_NAME, null);
	}
	//Return User Address
	public String getUserAddress(){
		return pref.getString(USER_ADDRESS, null);
	}
	//Return User Country
	public String getUserCountry(){
		// Country, state and city fall back to "1" when never saved or after setAllEmpty; most
		// other getters return null.
		return pref.getString(USER_COUNTRY, "1");
	}
	//Return User State
	public String getUserState(){
		return pref.getString(USER_STATE, "1");
	}
	//Return User City
	public String getUserCity(){
		return pref.getString(USER_CITY, "1");
	}
	//Return User Pin
	public String getUserPin(){
		return pref.getString(USER_PIN, "");
	}
	//Return User Mobile
	public String getUserMobile(){
		return pref.getString(USER_MOBILE, null);
	}
	//Return User Comment
	public String getUserComment(){
		return pref.getString(USER_COMMENT, null);
	}
	//Return User Gender
	public String getUserGender(){
		return pref.getString(USER_GENDER, null);
	}
	//Return User Idol
	public String getUserIdol(){
		return pref.getString(USER_IDOL, null);
	}
	//Return User Institute
	public String getUserInstitute(){
		return pref.getString(USER_INSTITUTE, null);
	}
	//Return User Willing To Travel
	public String getUserWillingToTravel(){
		return pref.getString(USER_WILLING_TO_TRAVEL, null);
	}
	//Return User DOB Year
	public String getUserDOBYear(){
		return pref.getString(USER_DOBYEAR, "0000-00-00");
	}
	//Return User DOB Month
	public int getUserDOBMonth(){
		// The saver stores the value as a string
		return Integer.parseInt(pref.getString(USER_DOBMONTH, "0"));
	}
	//Return User DOB Date
	public int getUserDOBDate(){
		// The saver stores the value as a string
		return Integer.parseInt(pref.getString(USER_DOBDATE, "0"));
	}
}
