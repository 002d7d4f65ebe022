package il.co.ixmemex.apkit.BetRallyApp;

import android.net.Uri;

import java.net.URL;

public class VersionBlockStrategy implements IBlockStrategy {

	// Will treat the site as blocked when its version.aspx page cannot be reached
	@Override
	public boolean isBlocked(URL url) 
	{			
		boolean returnValue = false;
		
		Uri.Builder builder = new Uri.Builder();  
	    builder.scheme(url.getProtocol())  
	           .encodedAuthority(url.getAuthority())  
	           .appendPath("version.aspx");
	    
	    try {
	    	URL newURL = new URL(builder.build().toString());
	    	returnValue = !DetectConnection.doesURLExist(newURL);
	    } catch (Exception ex)	{
	    	LogUtil.writeExceptionLog("Failure, VersionBlockStrategy URL=" + url.toString(), ex);	    	
	    }	   
		return returnValue;
	}
}
