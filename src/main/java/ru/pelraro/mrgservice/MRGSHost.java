/*
 * Holds the parts of the server address and joins them. getMRGSHost puts the SSL or plain scheme
 * in front of the host, and getMRGAddress appends the API path.
 */
package ru.pelraro.mrgservice;

/*
 * Структура для хранения адреса сервера
 */
public class MRGSHost {

	private String _host = "service.example";
	private String _pubApi = "pub/api.php";
	private String _scheme = "http://";
	private String _schemeSSL="https://";
	
	public String getHost(){
		return _host;
	}
	public void setHost(String host){
		_host = host;
	}
	public String getPubApi(){
		return _pubApi;
	}
	public void setPubApi(String pubApi){
		_pubApi = pubApi;
	}
	public String getScheme(){
		return _scheme;
	}
	public void setScheme(String scheme){
		_scheme = scheme;
	}
	public String getSchemeSSL(){
		return _schemeSSL;
	}
	public void setSchemeSSL(String schemeSSL){
		_schemeSSL = schemeSSL;
	}
	/**
	 * The parts are concatenated with no separator, so any slash between the host and the API path
	 * must already be part of one of the stored values.
	 */
	public String getMRGSHost(boolean useSSL){
		return (useSSL ? getSchemeSSL() : getScheme()) + getHost();
	}
	public String getMRGAddress(boolean useSSL){
		return (getMRGSHost(useSSL) + getPubApi());
	}
}
