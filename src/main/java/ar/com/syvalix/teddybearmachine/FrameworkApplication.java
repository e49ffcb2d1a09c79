/*
 * Application object carrying a public string-keyed map of arbitrary objects as app-wide globals.
 */
package ar.com.syvalix.teddybearmachine;

import android.app.Application;

import java.util.HashMap;

public class FrameworkApplication extends Application {
	
	public HashMap<String, Object> globals= new HashMap<String, Object>();

}
