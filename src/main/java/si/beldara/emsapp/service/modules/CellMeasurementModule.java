/*
 * Collects cell tower observations from the Android telephony service as a list of CellData. start
 * confirms that a telephony service and a SIM are present. measure then needs a ready SIM and a
 * known signal strength from SignalStrengthComponent. On API 17 and above it converts each GSM and
 * LTE CellInfo from getAllCellInfo; on older APIs it reads the serving cell location and then
 * appends neighbouring cells. The active flag marks the serving cell, and getActiveCell picks it
 * out of a fresh measurement.
 */
package si.beldara.emsapp.service.modules;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import si.beldara.emsapp.service.DeviceFeaturesComponent;
import si.beldara.emsapp.service.SignalStrengthComponent;
import si.beldara.emsapp.util.Logger;
import si.beldara.emsapp.util.Utilities;

/**
 * Module to provide measurements about current provider, cid, lac
 */
public class CellMeasurementModule implements Module
{
    /**
     * Module name used for logging
     */
    public final static String MODULE_NAME = "Inis Measurement Service: " + CellMeasurementModule.class.getSimpleName();
    
    /**
     * Telephony manager service
     */
    private final TelephonyManager telephonyManager;
    
    /**
     * Signal strength component
     */
    private final SignalStrengthComponent signalStrengthComponent;
    
    /**
     * Creates new module to measure current information about cell tower
     * @param context context class
     * @param signalStrengthComponent component providing the last known signal strength
     */
    public CellMeasurementModule(Context context, SignalStrengthComponent signalStrengthComponent)
    {
        // getSystemService may return null here. start reports that case, but measure dereferences
        // this field without a check, so callers rely on start having returned true.
        this.telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        this.signalStrengthComponent = signalStrengthComponent;
    }
    
    @Override
    public boolean start()
    {
        if (this.telephonyManager == null)
        {
            Logger.error(MODULE_NAME, "Telephony manager service not present");
        }
        else
        {
            int simState = telephonyManager.getSimState();                
            // Only an absent SIM fails start; locked or not-yet-ready SIMs still return true, and
            // measure repeats its own readiness check on each call.
            if (simState == TelephonyManager.SIM_STATE_ABSENT)
            {
                Logger.error(MODULE_NAME, "Device does not contain sim card");                
            }
            else
            {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public void stop()
    {
        // nothing to stop
    }

    /**
     * Returns information about location nearby cellular towers
     * In order to get cid and lac, app needs ACCESS_COARSE_LOCATION permission
     * @return lac and cid values if present
     */
    @SuppressLint("NewApi")
    public List<CellData> measure()
    {
        List<CellData> data = new LinkedList<CellData>();        
        // The SIM state can change after start, so it is checked again; when it is not READY the
        // method returns an empty list rather than null.
        if (this.telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY)
        {
            Logger.warn(MODULE_NAME, "Sim card not ready, measurements will not be performed");            
        }
        else
        {
            // The component reports Integer.MAX_VALUE when no strength has been received yet; in
            // that case nothing is measured and the list stays empty.
            int dBm = this.signalStrengthComponent.getLastSignalStrengthInDBm();
            if (dBm == Integer.MAX_VALUE)
            {
                Logger.warn(MODULE_NAME, "We have no singal strength information");
            }
            else
            {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    // getAllCellInfo may return null or an empty list; on API 17 and above there
                    // is no fallback to the older path, so the result is then empty.
                    List<CellInfo> cellInfoList = this.telephonyManager.getAllCellInfo();
                    if (cellInfoList != null && !cellInfoList.isEmpty())
                    {
                        for (CellInfo cellInfo : cellInfoList)
                        {
                            // This test and the LTE test below are separate ifs; a CellInfo
                            // matches at most one, and any other CellInfo subclass adds nothing to
                            // the list.
                            if (cellInfo instanceof CellInfoGsm)
                            {
                                // signaling strength
                                CellInfoGsm gsmcell = (CellInfoGsm)cellInfo;                            
                                // The local dBm is overwritten with each cell's own reading, so
                                // the component's value is used only on the pre-API-17 path.
                                dBm = gsmcell.getCellSignalStrength().getDbm();                            
                                CellIdentityGsm ci = gsmcell.getCellIdentity();                            
                                int psc = ci.getPsc();
                                // A GSM cell has no psc: getPsc gives Integer.MAX_VALUE then.
                                if (psc == Integer.MAX_VALUE)
                                {
                                    // The network type passed is the serving network's, not this
                                    // cell's. An unmapped type throws IllegalArgumentException out
                                    // of measure(), since nothing here catches it. The MCC+MNC
                                    // string joins the two, the MNC with two digits at least, so
                                    // 293 and 40 give "29340", and 293 and 1 give "29301".
                                    CellData cd =  CellData.createGSMNetworkCellData(
                                        telephonyManager.getNetworkType(),
                                        telephonyManager.getNetworkOperatorName(),
                                        Integer.toString(ci.getMcc()),
                                        Integer.toString(ci.getMcc()) + String.format(Locale.US, "%02d", ci.getMnc()),
                                        ci.getCid(),
                                        ci.getLac(),
                                        dBm);
                                    
                                    // isRegistered marks the cell the device is registered on. If
                                    // several entries are registered, getActiveCell later takes
                                    // the first in list order.
                                    if (cellInfo.isRegistered())
                                    {
                                        cd.setActive(true);
                                    }
                                    
                                    data.add(cd);                                
                                }
                                else
                                {
                                    // A GSM identity that does carry a psc is stored as a 3G
                                    // tower. An unmapped serving network type throws
                                    // IllegalArgumentException out of measure here as well.
                                    CellData cd = CellData.createUMTSNetworkCellData(
                                        telephonyManager.getNetworkType(),
                                        telephonyManager.getNetworkOperatorName(),
                                        Integer.toString(ci.getMcc()),
                                        Integer.toString(ci.getMcc()) + String.format(Locale.US, "%02d", ci.getMnc()),
                                        ci.getCid(),
                                        ci.getLac(),
                                        ci.getPsc(),
                                        dBm);
                                    
                                    if (cellInfo.isRegistered())
                                    {
                                        cd.setActive(true);
                                    }
                                    
                                    data.add(cd);
                                }
                            }
                                                   
                            if (cellInfo instanceof CellInfoLte)
                            {
                                // signaling strength
                                CellInfoLte ltecell = (CellInfoLte)cellInfo;                            
                                dBm = ltecell.getCellSignalStrength().getDbm();                            
                                CellIdentityLte ci = ltecell.getCellIdentity();                                                        
                                // An LTE identity gives no lac or psc, so CellData stores
                                // UNKNOWN_VALUE for both. getCi supplies the cell id.
                                CellData cd = CellData.createLTENetworkCellData(
                                    telephonyManager.getNetworkType(),
                                    telephonyManager.getNetworkOperatorName(),
                                    Integer.toString(ci.getMcc()),
                                    Integer.toString(ci.getMcc()) + String.format(Locale.US, "%02d", ci.getMnc()),
                                    ci.getCi(),
                                    dBm);
                                
                                if (cellInfo.isRegistered())
                                {
                                    cd.setActive(true);
                                }
                                
                                data.add(cd);
                            }
                        }
                    }
                }
                
                // This condition is the exact complement of the one above, so exactly one of the
                // two paths runs per call.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    // we are connected to this tower
                    CellLocation cl = telephonyManager.getCellLocation();
                    // Only GSM-family locations are read; any other CellLocation type, or null,
                    // adds no serving cell, and the neighbour lookup still runs.
                    if (cl instanceof GsmCellLocation)
                    {
                        GsmCellLocation gsmcl = (GsmCellLocation)cl;
                        // GsmCellLocation reports -1 for an unknown cid, and such a location falls
                        // through to the psc check.
                        if (gsmcl.getCid() != -1)
                        {
                            // On this path countryMcc receives the ISO country code string from
                            // getNetworkCountryIso rather than a numeric MCC. The MCC+MNC value is
                            // getNetworkOperator's numeric string, which getCountryMCCNumeric and
                            // getNetworkMNCNumeric parse.
                            CellData cd = CellData.createGSMNetworkCellData(
                                telephonyManager.getNetworkType(),
                                telephonyManager.getNetworkOperatorName(),
                                telephonyManager.getNetworkCountryIso(),
                                telephonyManager.getNetworkOperator(),
                                gsmcl.getCid(),
                                gsmcl.getLac(),
                                dBm);
                            
                            // The location comes from getCellLocation, which describes the serving
                            // cell, so it is marked active without a registration check.
                            cd.setActive(true);
                            data.add(cd);
                        }
                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && gsmcl.getPsc() != -1)
                        {
                            // we use also gsm location cell tower for API9 (gingerbread) and above,
                            // because we may get psc info in case of 3g
                            CellData cd = CellData.createUMTSNetworkCellData(
                                telephonyManager.getNetworkType(),
                                telephonyManager.getNetworkOperatorName(),
                                telephonyManager.getNetworkCountryIso(),
                                telephonyManager.getNetworkOperator(),
                                gsmcl.getCid(),
                                gsmcl.getLac(),
                                gsmcl.getPsc(),
                                dBm);

                            // As in the 2G branch, the psc-based serving cell is marked active
                            // unconditionally.
                            cd.setActive(true);
                            data.add(cd);
                        }    
                        else
                        {
                            // A location with neither cid nor psc adds nothing; the method still
                            // goes on to neighbour discovery.
                            Logger.warn(MODULE_NAME, "User connected to unknown tower");
                        }                    
                    }

                    // Neighbours are appended after any serving cell and are never marked active,
                    // so getActiveCell still finds the serving entry.
                    if (measureViaNeigbouringCellInfo(data))
                    {
                        // location updated via neighbouring info
                        int type = this.telephonyManager.getNetworkType();
                        // The feature flag is chosen by the serving network type, not by the types
                        // of the neighbours found. For example, an EDGE connection records
                        // NEIGHBOURS_IN_2G even if the neighbours were 3G.
                        if (type == TelephonyManager.NETWORK_TYPE_EDGE || type == TelephonyManager.NETWORK_TYPE_GPRS)
                        {
                            DeviceFeaturesComponent.setFeatureData(DeviceFeaturesComponent.Features.NEIGHBOURS_IN_2G, true);
                        }
                        else
                        {
                            DeviceFeaturesComponent.setFeatureData(DeviceFeaturesComponent.Features.NEIGHBOURS_IN_3G, true);
                        }
                    }
                    else
                    {
                        // Reached when getNeighboringCellInfo returned null or an empty list;
                        // anything already added to data is still returned.
                        Logger.warn(MODULE_NAME, "Could not get list off other cell towers");
                    }
                }
            }
        }
        
        return data;
    }
    
    /**
     * Returns information about currently active cell tower
     */
    @SuppressLint("NewApi")
    public CellData getActiveCell()
    {
        // Each call runs a full measure, with its SIM, signal and permission checks; the result is
        // null when no entry is active, including when measure returned an empty list.
        CellData result = null;
        List<CellData> cellInfo = this.measure();
        for (CellData cellData : cellInfo)
        {
            if (cellData.isActive())
            {
                result = cellData;
                break;
            }
        }
        
        return result;
    }

    /**
     * Tries to measure information about neighbouring cells
     * @param data received data
     * @return returns true if successful
     */
    private boolean measureViaNeigbouringCellInfo(List<CellData> data)
    {
        // This call may return null as well as an empty list, and both are reported to the caller
        // as failure.
        List<NeighboringCellInfo> cellInfo = this.telephonyManager.getNeighboringCellInfo();
        if (cellInfo == null || cellInfo.isEmpty())
        {
            return false;
        }
        else
        {
            for (NeighboringCellInfo info : cellInfo)
            {
                try
                {
                    // Each neighbour carries its own network type. That type, not the serving one,
                    // picks the 2G or 3G conversion and is passed to the CellData factory.
                    switch (info.getNetworkType())
                    {
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        // Entries of unknown type are only logged and not added.
                        Logger.info(MODULE_NAME, "Cell information not available");
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        {
                            // RSSI is converted to dBm. UNKNOWN_VALUE is passed as the second
                            // argument and compared against the result, so an entry without usable
                            // strength is skipped.
                            int dbm = Utilities.calculateDBMFor2GNetwork(info.getRssi(), CellData.UNKNOWN_VALUE);
                            // A 2G neighbour needs both a usable strength and a known cid to be
                            // added.
                            if (dbm != CellData.UNKNOWN_VALUE && info.getCid() != NeighboringCellInfo.UNKNOWN_CID)
                            {                                
                                // add as 2G network
                                data.add(CellData.createGSMNetworkCellData(
                                    info.getNetworkType(),
                                    telephonyManager.getNetworkOperatorName(),
                                    telephonyManager.getNetworkCountryIso(),
                                    telephonyManager.getNetworkOperator(),
                                    info.getCid(),
                                    info.getLac(),
                                    dbm));
                            }
                        }
                        break;
                    // Every type other than unknown, GPRS and EDGE lands here, including LTE. The
                    // factory throws for types it cannot map, and the catch below handles that.
                    default:
                        {
                            // treat all other networks as 3G and let system decide if data is incorrect
                            int dbm = Utilities.calculateDBMFor3GNetwork(info.getRssi(), CellData.UNKNOWN_VALUE);
                            // 3G neighbours are identified by psc, so the psc rather than the cid
                            // is tested against the UNKNOWN_CID constant; the cid and lac may
                            // still be unknown values.
                            if (dbm != CellData.UNKNOWN_VALUE && info.getPsc() != NeighboringCellInfo.UNKNOWN_CID)
                            {
                                data.add(CellData.createUMTSNetworkCellData(
                                    info.getNetworkType(),
                                    telephonyManager.getNetworkOperatorName(),
                                    telephonyManager.getNetworkCountryIso(),
                                    telephonyManager.getNetworkOperator(),
                                    info.getCid(),
                                    info.getLac(),
                                    info.getPsc(),
                                    dbm));
                            }
                        }
                        break;
                    }
                }
                catch (IllegalArgumentException ex)
                {
                    // The exception is caught per entry, so one unmappable neighbour is logged and
                    // the loop continues with the rest.
                    Logger.warn(MODULE_NAME, "Could not add new cell data info", ex);
                }
            }
            
            // The result is true whenever the list was non-empty, even if every entry was skipped.
            // The caller therefore sets a feature flag without knowing whether any neighbour was
            // added.
            return true;
        }
    }
}
