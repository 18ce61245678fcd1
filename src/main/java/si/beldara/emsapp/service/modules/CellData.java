package si.beldara.emsapp.service.modules;

import android.telephony.TelephonyManager;

import si.beldara.emsapp.util.Logger;

/**
 * This class encapsulates information about cell tower
 */
public class CellData
{
    /**
     * Constant value used as unknown value for cid, lac, psc, dbm
     */
    public static final int UNKNOWN_VALUE = Integer.MIN_VALUE;
    
    /**
     * Allowed types of towers (networks)
     */
    public enum TowerType
    {
        /**
         * value holds the generation number, so TYPE_3G.value is 3.
         */
        TYPE_2G(2),
        TYPE_3G(3),
        TYPE_4G(4);

        public final int value;

        TowerType(int type)
        {
            this.value = type;
        }
    }

    /**
     * Network types
     */
    public enum NetworkType
    {
        GPRS,
        EDGE,
        UMTS,
        HSDPA,
        HSUPA,
        HSPA,
        HSPAP,
        LTE
    }
    
    /**
     * Type of tower
     */
    private TowerType towerType;
    
    /**
     * Type of network
     */
    private final NetworkType networkType;
    
    /**
     * The name of the provider
     */
    private final String networkProvider;
    
    /**
     * The Mobile Country Code + Mobile Network Code of the provider
     */
    private final String networkProviderMccMnc;
    
    /**
     * The Mobile Country Code part
     */
    private final String countryMcc;
    
    /**
     * The ID of the cell. If UNKNOWN_VALUE, this info is not available
     */
    private final int cid;

    /**
     * The unique (within a PLMN) 16-bit GSM Location Area Code or UMTS RNC. If UNKNOWN_VALUE, this info is not available
     */
    private final int lac;
    
    /**
     * The primary scrambling code, used for 3G networks. If UNKNOWN_VALUE, this info is not available
     */
    private final int psc;

    /**
     * The signal strength in dBm, or UNKNOWN_VALUE if unknown
     */
    private final int dBm;
    
    /**
     * Flag to store if we are connected to this tower at the moment
     */
    private boolean active;
    
    /**
     * Only the factories call this constructor. active starts false and is set afterwards by the
     * caller.
     */
    private CellData(TowerType towerType, NetworkType networkType, String networkProvider, String countryMcc, String networkProviderMccMnc, int cid, int lac, int psc, int dBm)
    {        
        this.towerType = towerType;
        this.networkType = networkType;
        this.networkProvider = networkProvider;
        this.networkProviderMccMnc = networkProviderMccMnc;
        this.countryMcc = countryMcc;

        this.cid = cid;
        this.lac = lac;
        this.psc = psc;
        this.dBm = dBm;
    }

    /**
     * Creates new Cell data for LTE network
     * @param networkType network type
     * @param networkProvider network provider
     * @param countryMcc country mcc
     * @param networkProviderMccMnc network provider mcc.mnc
     * @param cid cell id
     * @param dbm signal strength in dbm
     * @return cell data object or IllegalArgumentException
     */
    public static CellData createLTENetworkCellData(int networkType, String networkProvider, String countryMcc, String networkProviderMccMnc, int cid, int dbm)
    {
        // An unmapped telephony code comes back null and is rejected below.
        NetworkType networkTypeEnum = getNetworkType(networkType);

        if (networkTypeEnum == null)
        {
            throw new IllegalArgumentException("Unknown network specified");
        }

        // LTE records carry no lac or psc, so both are stored as UNKNOWN_VALUE.
        return new CellData(TowerType.TYPE_4G, networkTypeEnum, networkProvider, countryMcc, networkProviderMccMnc, cid, UNKNOWN_VALUE, UNKNOWN_VALUE, dbm);
    }
    
    /**
     * Creates new Cell data for 2G network
     * @param networkType network type
     * @param networkProvider network provider
     * @param countryMcc country mcc
     * @param networkProviderMccMnc network provider mcc.mnc
     * @param cid cell id
     * @param lac localtion area code
     * @param dbm signal strength in dbm
     * @return cell data object or IllegalArgumentException
     */
    public static CellData createGSMNetworkCellData(int networkType, String networkProvider, String countryMcc, String networkProviderMccMnc, int cid, int lac, int dbm)
    {
        // The factory fixes the tower type; it is not derived from the network type. A TYPE_2G
        // record can therefore carry a 3G network type.
        NetworkType networkTypeEnum = getNetworkType(networkType);

        if (networkTypeEnum == null)
        {
            throw new IllegalArgumentException("Unknown network specified: networkType:[" + networkType + "], networkProvider:["+ networkProvider +"]");
        }
        else if (networkTypeEnum != NetworkType.GPRS || networkTypeEnum != NetworkType.EDGE)
        {
            // non-2G network types are accepted as they are
        }

        // psc is always UNKNOWN_VALUE for records built here.
        return new CellData(TowerType.TYPE_2G, networkTypeEnum, networkProvider, countryMcc, networkProviderMccMnc, cid, lac, UNKNOWN_VALUE, dbm);
    }

    /**
     * Creates new Cell data for 3G network
     * @param networkType network type
     * @param networkProvider network provider
     * @param countryMcc country mcc
     * @param networkProviderMccMnc network provider mcc.mnc
     * @param cid cell id
     * @param lac localtion area code
     * @param psc primary scrambling code
     * @param dbm signal strength in dbm
     * @return cell data object or IllegalArgumentException
     */
    public static CellData createUMTSNetworkCellData(int networkType, String networkProvider, String countryMcc, String networkProviderMccMnc, int cid, int lac, int psc, int dbm)
    {
        NetworkType networkTypeEnum = getNetworkType(networkType);

        if (networkTypeEnum == null)
        {
            throw new IllegalArgumentException("Unknown network specified");
        }
        else if (networkTypeEnum == NetworkType.GPRS || networkTypeEnum == NetworkType.EDGE)
        {
            // 2G network types are only logged. The record is still built as TYPE_3G.
            Logger.warn(CellMeasurementModule.MODULE_NAME, "Network type " + networkTypeEnum + " reported as 3G network");
        }

        return new CellData(TowerType.TYPE_3G, networkTypeEnum, networkProvider, countryMcc, networkProviderMccMnc, cid, lac, psc, dbm);
    }

    // Interface methods
    public TowerType getTowerType()
    {
        return towerType;
    }

    public NetworkType getNetworkType()
    {
        return networkType;
    }

    public String getNetworkProvider()
    {
        return networkProvider;
    }

    public String getNetworkProviderMccMnc()
    {
        return networkProviderMccMnc;
    }

    public int getNetworkMNCNumeric()
    {
        // The digits after the three of the MCC are the MNC, two or three of them: "29340" gives 40,
        // "310410" gives 410. Integer.parseInt throws NumberFormatException if the string is not numeric.
        return Integer.parseInt(this.networkProviderMccMnc.substring(3));
    }

    public String getCountryMcc()
    {
        return countryMcc;
    }

    public int getCountryMCCNumeric()
    {
        // This parses networkProviderMccMnc, not countryMcc: its first three digits, so "29340" and
        // "293401" both give 293.
        return Integer.parseInt(this.networkProviderMccMnc.substring(0, 3));
    }

    public int getCid()
    {
        return cid;
    }

    public int getLac()
    {
        return lac;
    }

    public int getPsc()
    {
        return psc;
    }

    public int getdBm()
    {
        return dBm;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }
    
    // TODO: move network type to model
    private static NetworkType getNetworkType(int networkType)
    {
        // Stays null for any code not listed, and the factories turn that into
        // IllegalArgumentException.
        NetworkType networkTypeEnum = null;
        switch (networkType)
        {
        case TelephonyManager.NETWORK_TYPE_GPRS:
            networkTypeEnum = NetworkType.GPRS;
            break;
        case TelephonyManager.NETWORK_TYPE_EDGE:
            networkTypeEnum = NetworkType.EDGE;
            break;
        case TelephonyManager.NETWORK_TYPE_UMTS:
            networkTypeEnum = NetworkType.UMTS;
            break;
        case TelephonyManager.NETWORK_TYPE_HSDPA:
            networkTypeEnum = NetworkType.HSDPA;
            break;
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            networkTypeEnum = NetworkType.HSUPA;
            break;
        case TelephonyManager.NETWORK_TYPE_HSPA:
            networkTypeEnum = NetworkType.HSPA;
            break;
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            networkTypeEnum = NetworkType.HSPAP;
            break;
        case TelephonyManager.NETWORK_TYPE_LTE:
            networkTypeEnum = NetworkType.LTE;
            break;
        default:
        }
        
        return networkTypeEnum;
    }
}
