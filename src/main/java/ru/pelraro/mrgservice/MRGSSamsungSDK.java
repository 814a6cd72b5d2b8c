package ru.pelraro.mrgservice;

/**
 * Holds the Samsung store settings from config (setting itemGroupId) for the Samsung billing.
 */
class MRGSSamsungSDK extends MRGSExtSDK {

	private String _itemGroupId = "";

	@Override
	protected void setParam(String name, String val) {
		if ("itemGroupId".equals(name)) {
			_itemGroupId = val;
		}
	}

	@Override
	String getSdkName() {
		return "SamsungBilling";
	}

	/**
	 * The item group that the Samsung store's purchase screen is opened with.
	 */
	String getItemGroupId() {
		return _itemGroupId;
	}
}
