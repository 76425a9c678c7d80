/**
 * Callbacks for Bluetooth events: device discovery, enumeration end, connection, incoming packets
 * and errors.
 */
public interface BlueToothListener {	
	void onBlueToothNotifyNewDeviceFound();
	void onBlueToothCompletedDeviceEnumeration();
	void onBlueToothNewConnection();
	void onBlueToothNewPacketArrived(byte[] bytes);
	void onBlueToothError(Exception e, int errorCode);		
}
