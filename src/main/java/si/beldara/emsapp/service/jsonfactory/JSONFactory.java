/*
 * Maps each CreatorType to one shared JSONCreator, built once when the class loads. The shared
 * creators hold only static constants, so concurrent callers share no per-call state.
 */
package si.beldara.emsapp.service.jsonfactory;

import java.util.EnumMap;
import java.util.Map;

/**
 * The factory class that creates desired {@link JSONCreator} based on {@link CreatorType}.
 *
 */
public class JSONFactory {
	
	public enum CreatorType {
		LOCATION,
		CELL_TOWERS,
		USER_DEVICE,
		LOG, 
		CALL_DATA, 
		SETTINGS, 
		RSS
	}
	
	private static final JSONFactory factory = new JSONFactory();

	/**
	 * EnumMap is keyed by the enum itself, so each type holds at most one creator.
	 */
	private Map<CreatorType, JSONCreator> creationFactories = new EnumMap<CreatorType, JSONCreator>(
			CreatorType.class);

	
	private JSONFactory() {
		creationFactories.put(CreatorType.LOCATION, new LocationJSONCreator());
		creationFactories.put(CreatorType.CELL_TOWERS, new CellTowerJSONCreator());
		creationFactories.put(CreatorType.USER_DEVICE, new UserDeviceJSONCreator());
		creationFactories.put(CreatorType.LOG, new LogJSONCreator());
		creationFactories.put(CreatorType.CALL_DATA, new CallDataJSONCreator());
		creationFactories.put(CreatorType.SETTINGS, new SettingJSONCreator());
	}

	/**
	 * A plain map lookup. RSS is never registered, so getCreator(RSS) returns null and callers
	 * must check the result.
	 */
	public static JSONCreator getCreator(CreatorType type) {
		return factory.creationFactories.get(type);
	}
}
