/*
 * Lazily creates one shared light controller by loading the class named "phone.i" reflectively;
 * the base activate and deactivate calls do nothing.
 */
package phone;

public class LightControl {      
    private static LightControl instance;
    
    public static LightControl getInstance() { 
    	try {
            if (instance==null)  {
            	instance = (LightControl)Class.forName("phone.i").newInstance();
        	}
            return instance;
    	}
        catch (Exception e) {         	
            // Any failure to load, instantiate or cast the class is caught here and rethrown as an
            // unchecked exception.
            throw new RuntimeException("Missing class "+e.getMessage());
        }
    }    
  
    public void activate() {}
    public void deactivate() {}
    
    public static String getPlatformName() {
    	return "";
    }
}
