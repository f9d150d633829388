/*
 * Launches system activities for calling, texting and email through intents. Each returns false
 * only when no activity can handle its intent; other exceptions propagate. Only MakeCall
 * percent-encodes its number.
 */
package com.belrarex.zula;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ShShMethods
{
	/**
	 * Encodes a number for a tel: URI one character at a time: X, x, P, p and comma become %2C; W,
	 * w and semicolon become %3B; space, plus and hash are encoded; all else is copied. Example:
	 * "+1 555#" becomes "%2B1%20555%23". src must not be null.
	 */
	private static String FormatNumberToCall(String src)
	{
		String szNumberToCall = "";
		
		final int len = src.length();
		
		for (int i=0;i<len;i++)
		{
			switch (src.charAt(i))
			{
			case 'X': case 'x': 
				szNumberToCall = szNumberToCall + "%2C";
				break;
			case 'P': case 'p': case ',':
				szNumberToCall = szNumberToCall + "%2C";
				break;
			case 'W': case 'w': case ';':
				szNumberToCall = szNumberToCall + "%3B";
				break;
			case ' ':
				szNumberToCall = szNumberToCall + "%20";
				break;
			case '+':
				szNumberToCall = szNumberToCall + "%2B";
				break;
			case '#':
				szNumberToCall = szNumberToCall + "%23";
				break;
			default: 
				szNumberToCall = szNumberToCall + src.substring(i, i+1);
				break;
			}
		}
		
		return(szNumberToCall);
	}
	
	public static boolean MakeCall(Context ctx, String number)
	{
    	boolean res = true;
		
    	try
		{
			// ACTION_CALL starts the call directly rather than opening the dialer.
			Intent callIntent = new Intent( Intent.ACTION_CALL );
			
			callIntent.setData( Uri.parse( "tel:" + FormatNumberToCall(number) ) );
			    			  
			ctx.startActivity(callIntent);   
			
			res = true;
		} catch (android.content.ActivityNotFoundException ex)
        {
        	res = false;
        }
		
		return(res);
	}
	
	public static boolean SendSMS(Context ctx, String number)
	{
    	boolean res = true;
    	
    	try
		{
			// Unlike MakeCall, the number is appended without encoding.
			Uri smsToUri = Uri.parse("smsto:" + number);
			
			Intent callIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);			
			    		
		    callIntent.putExtra("exit_on_sent", true);
		    
			ctx.startActivity(callIntent);
		} catch (android.content.ActivityNotFoundException ex)
        {
        	res = false;
        }
		
		return(res);
	}
	
	public static boolean SendEmail(Context ctx, String name, String address)
	{
    	boolean res = true;
    	
    	try
		{
			Uri mailtoUri;
			
			// With a non-empty name the recipient takes the form "Name <address>"; otherwise only
			// the bare address is used.
			if (name == null || name.length() <= 0)
 	    	   	mailtoUri = Uri.parse("mailto:" + address);
 	    	else
 	    		mailtoUri = Uri.parse("mailto:" + name + " <" + address + ">");
    	    
 	    	Intent callIntent = new Intent(Intent.ACTION_SENDTO, mailtoUri);
			
		    callIntent.putExtra("exit_on_sent", true);
		    
			ctx.startActivity(callIntent);
		} catch (android.content.ActivityNotFoundException ex)
        {
        	res = false;
        }
		
		return(res);
	}
	
}
