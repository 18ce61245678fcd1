package si.beldara.emsapp.service.database.entities;

/**
 * Data aggregate for call data
 */
public class CallDataAggregate {

    /**
     * All values are sums of the call duration column, in the same unit. Each call row lands in
     * exactly one of the nine route/signal buckets, so totalTime equals their sum. All fields
     * start at 0, so an aggregate built from no data reports zero everywhere.
     */
    private int totalTime;
    /**
     * Phone buckets hold rows with neither the bluetooth flag nor the speaker flag set.
     */
    private int phoneLow;
    private int phoneMedium;
    private int phoneHigh;

    /**
     * Headset buckets hold rows with the bluetooth flag set, even when the speaker flag is also
     * set.
     */
    private int headsetLow;
    private int headsetMedium;
    private int headsetHigh;

    /**
     * Speaker buckets hold rows with the speaker flag set and the bluetooth flag clear.
     */
    private int speakerLow;
    private int speakerMedium;
    private int speakerHigh;

    /**
     * @return low phone exposure time
     */
    public int getPhoneLow() {
        return phoneLow;
    }

    /**
     * @param phoneLow low phone exposure time
     */
    public void setPhoneLow(int phoneLow) {
        this.phoneLow = phoneLow;
    }

    /**
     * @return low headset exposure time
     */
    public int getHeadsetLow() {
        return headsetLow;
    }

    /**
     * @param headsetLow low headset exposure time
     */
    public void setHeadsetLow(int headsetLow) {
        this.headsetLow = headsetLow;
    }

    /**
     * @return low speaker exposure time
     */
    public int getSpeakerLow() {
        return speakerLow;
    }

    /**
     * @param speakerLow low speaker exposure time
     */
    public void setSpeakerLow(int speakerLow) {
        this.speakerLow = speakerLow;
    }

    /**
     * @return medium phone exposure time
     */
    public int getPhoneMedium() {
        return phoneMedium;
    }

    /**
     * @param phoneMedium medium phone exposure time
     */
    public void setPhoneMedium(int phoneMedium) {
        this.phoneMedium = phoneMedium;
    }

    /**
     * @return medium headset exposure time
     */
    public int getHeadsetMedium() {
        return headsetMedium;
    }

    /**
     * @param headsetMedium medium headset exposure time
     */
    public void setHeadsetMedium(int headsetMedium) {
        this.headsetMedium = headsetMedium;
    }

    /**
     * @return medium speaker exposure time
     */
    public int getSpeakerMedium() {
        return speakerMedium;
    }

    /**
     * @param speakerMedium medium speaker exposure time
     */
    public void setSpeakerMedium(int speakerMedium) {
        this.speakerMedium = speakerMedium;
    }

    /**
     * @return high phone exposure time
     */
    public int getPhoneHigh() {
        return phoneHigh;
    }

    /**
     * @param phoneHigh high phone exposure time
     */
    public void setPhoneHigh(int phoneHigh) {
        this.phoneHigh = phoneHigh;
    }

    /**
     * @return high headset exposure time
     */
    public int getHeadsetHigh() {
        return headsetHigh;
    }

    /**
     * @param headsetHigh high headset exposure time
     */
    public void setHeadsetHigh(int headsetHigh) {
        this.headsetHigh = headsetHigh;
    }

    /**
     * @return high speaker exposure time
     */
    public int getSpeakerHigh() {
        return speakerHigh;
    }

    /**
     * @param speakerHigh high speaker exposure time
     */
    public void setSpeakerHigh(int speakerHigh) {
        this.speakerHigh = speakerHigh;
    }

    /**
     * @return calls total duration
     */
    public int getTotalTime() {
        return totalTime;
    }

    /**
     * @param totalTime calls total duration
     */
    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }
}
