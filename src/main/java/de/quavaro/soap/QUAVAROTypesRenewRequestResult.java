package de.quavaro.soap;

public class QUAVAROTypesRenewRequestResult {
	/**
	 * Primitive fields: values missing from a response read as 0 or false, never null. Serial is a
	 * long here, while other request serials are int.
	 */
	private long Serial;
	private boolean Server;
	private boolean Publish;
	private boolean HasChanged;

	/**
	 * Erhalten der Seriennummer des Requests
	 * @return Seriennummer des Requests
	 */
	public long getSerial() {
		return Serial;
	}
	
	public void setSerial(long Serial){
		this.Serial = Serial;
	}

	/**
	 * Erhalten der HTTPS-Client/Server Konfiguration
	 * @return Request hat HTTPS-Server Flag gesetzt
	 */
	public boolean isServer() {
		return Server;
	}
	
	public void setServer(boolean Server){
		this.Server = Server;
	}

	/**
	 * Erhalten des Publish Flags
	 * @return Request hat Publish Flag gesetzt
	 */
	public boolean isPublish() {
		return Publish;
	}
	
	public void setPublish(boolean Publish){
		this.Publish = Publish;
	}

	/**
	 * Uses a get prefix, unlike isServer and isPublish.
	 */
	public boolean getHasChanged() {
		return HasChanged;
	}
	
	public void setHasChanged(boolean HasChanged){
		this.HasChanged = HasChanged;
	}
}
