package si.beldara.emsapp.service.jsonfactory;

/**
 * Holds resulting object containing JSON string representing data that is to be
 * uploaded to the server and the database ids of the rows included in it.
 * 
 *
 */
public class UploadResult {

	private final String uploadObject;
	private final long[] idsArray;

	/**
	 * Keeps the given array itself, so changes made through either reference are shared.
	 */
	public UploadResult(String uploadObject, long[] idsArray) {
		this.uploadObject = uploadObject;
		this.idsArray = idsArray;
	}

	public String getUploadObject() {
		return uploadObject;
	}

	public long[] getIdsArray() {
		return idsArray;
	}
}
