/*
 * Lifecycle contract: start() begins work and reports success, and stop() ends it.
 */
package si.beldara.emsapp.service.modules;

public interface Module {

	/**
	 * Start the module. Initialize all necessary fields when this method is called.
	 * 
	 * @return <code>true</code> if module started successfully or was already started; 
	 * 		   <code>false</code> otherwise
	 */
	boolean start();

	/**
	 * Stop the module.
	 */
	void stop();
}
