/*
 * Static helpers that share no state: one picks a default e-mail from the first Google account on
 * the device, one checks an EditText against a loose e-mail pattern, one turns a map into JSON
 * text, and one reads a whole stream into a single string.
 */
package com.evlalio.bhagavatam;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Utils {
	 public static  String getDefaultEmail(Context context) {
	        AccountManager manager = AccountManager.get(context); 
	        // Only accounts of the Google type are returned, so a device with none gives an empty
	        // array and the method returns null.
	        Account[] accounts = manager.getAccountsByType("com.google"); 
	        List<String> possibleEmails = new LinkedList<String>();

	        for (Account account : accounts) {
	          possibleEmails.add(account.name);
	        }

	        // The first Google account's name is taken as the default e-mail
	        if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null){
	            return possibleEmails.get(0);
	        }else
	            return null;
	    }
	 public static boolean validateEmail(EditText email)
	 {
		 String email_regex = ".+@.+\\.[a-z]+";
		 boolean valid=false;
		 // Blank or whitespace-only input returns false without compiling the pattern.
		 if (!email.getText().toString().trim().equals("")) {
			 Pattern emailPattern = Pattern.compile(email_regex);
			 String emailInput = email.getText().toString();
			 Matcher matcherObj = emailPattern.matcher(emailInput);
			 if (matcherObj.matches()) {
				 valid=true;
			 } 
		 }
		 return valid;
	 }
	 public static String getJSON(Map<String,Object> data)
	    {
	           // Stays null when building the JSON throws NullPointerException, so callers must
	           // handle a null result.
	           String out=null;
	           try {
	               JSONObject json = new JSONObject(data);
	                out=json.toString();
	           } catch (NullPointerException e) {
	           }

	           return out;
	    }
	 public static String getString(InputStream is) throws IOException
	    {

	        BufferedReader rd = new BufferedReader(new InputStreamReader(is), 4096);
	        String line;
	        StringBuilder sb = new StringBuilder();
	        try {
	            // readLine drops line terminators and none are added back, so "a\nb" becomes "ab".
	            while ((line = rd.readLine()) != null) {
	                sb.append(line);
	            }
	        } catch (IOException e) {
	            // A read error is passed on, so text cut short is never taken as whole.
	            e.printStackTrace();
	            throw e;
	        } finally {
	            // Closing the reader also closes the caller's stream, even after a read error.
	            rd.close();
	        }
	        return sb.toString();
	    }
}
