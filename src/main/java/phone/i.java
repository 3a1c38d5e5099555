package phone;

import com.nokia.mid.ui.DeviceControl;

/** Light control for Nokia devices; instantiated by name from LightControl. */
public final class i extends LightControl {    
    /**
     * Light 0 is the display backlight, and a level of 100 is full brightness.
     */
    public final void activate() {  
		DeviceControl.setLights(0, 100);
    }
    
    public final void deactivate() {
    	DeviceControl.setLights(0, 100);    	
    }
}
