package galdeto.asign.client.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Connects to an existing USB MTP device, such as camera.
 * Provides methods to retrieve photos and thumbnails from the connected device.
 * The reader has to be closed before connecting to a different device.
 */
public class MtpDeviceReader {
    
    private UsbManager manager;
    private MtpDevice mtpDevice;
   
    public MtpDeviceReader(UsbManager manager) {
        this.manager = manager;
        this.mtpDevice = null;
    }
    
    /**
     * Closes any open device first, then tries every USB device that already has permission. If
     * several open as MTP, the one met last in map order is kept. Returns true only if a device
     * ended up open.
     */
    public boolean open() {
        // Ensure reader is closed
        if(mtpDevice != null) {
            close();
        }
        
        // Only devices that already have permission are opened.
        Map<String, UsbDevice> mapUsbDevices = manager.getDeviceList();
        Iterator<UsbDevice> usb_iterator = mapUsbDevices.values().iterator();
        
        while(usb_iterator.hasNext()) {
            UsbDevice device = usb_iterator.next();
            // A device without permission is skipped. No permission request is made here.
            if(manager.hasPermission(device)) {
                // Open device connection and connect MTP device
                UsbDeviceConnection conn = manager.openDevice(device);
    
                if (conn != null) {
                    MtpDevice mtpdev = new MtpDevice(device);
                    if(mtpdev.open(conn)) {
                        if(mtpDevice != null) {
                            mtpDevice.close();
                        }
                        mtpDevice = mtpdev;
                    }
                }
            }
        }
        
        if(mtpDevice != null) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean isOpen() {
        return (mtpDevice != null);
    }
    
    public void close() {
        if(mtpDevice != null) {
            mtpDevice.close();
            mtpDevice = null;
        }
    }
    
    /**
     * Returns an empty string when no device is open or it reports no device info. The same
     * applies to model and serial number below.
     */
    public String getCameraMake() {
        if(mtpDevice == null) { return ""; }
        if(mtpDevice.getDeviceInfo() == null) { return ""; }
        
        return mtpDevice.getDeviceInfo().getManufacturer();
    }
    
    public String getCameraModel() {
        if(mtpDevice == null) { return ""; }
        if(mtpDevice.getDeviceInfo() == null) { return ""; }
        
        return mtpDevice.getDeviceInfo().getModel();
    }
    
    public String getCameraSerialNumber() {
        if(mtpDevice == null) { return ""; }
        if(mtpDevice.getDeviceInfo() == null) { return ""; }
        
        return mtpDevice.getDeviceInfo().getSerialNumber();
    }
    
    /**
     * Returns an empty list, never null, when no device is open. Only EXIF JPEG objects from every
     * storage are listed.
     */
    public List<MtpObjectInfo> getObjectInfos() {
        
        List<MtpObjectInfo> objectInfoList = new ArrayList<MtpObjectInfo>();
        
        if(mtpDevice != null) {
            // Get MTP object handles to every EXIF JPEG photo for all storage IDs
            // Then retrieve object info for each handle and add it to the list
            int[] storageIds = mtpDevice.getStorageIds();
            for(int i = 0; i < storageIds.length; i++) {
                int[] objectHandles = mtpDevice.getObjectHandles(
                        storageIds[i],
                        MtpConstants.FORMAT_EXIF_JPEG,
                        0 /* no parent filter */
                );
    
                for (int i2 = 0; i2 < objectHandles.length; i2++) {
                    objectInfoList.add(mtpDevice.getObjectInfo(objectHandles[i2]));
                }
            }
        }
        
        return objectInfoList;
    }
    
    /**
     * A positive compressed thumbnail size counts as having a thumbnail.
     */
    public boolean hasJpegThumbnail(MtpObjectInfo objectInfo) {
        return (objectInfo.getThumbCompressedSize() > 0);
    }
    
    /**
     * Gets the associated JPEG thumbnail for the given object.
     * IMPORTANT: The thumbnail is often significantly resized and compressed so do not depend
     * on the thumbnail for any actual processing of the image data.
     *
     * @param objectInfo The Object that the thumbnail should be retrieved for.
     * @return An array of bytes with the JPEG or null if Object doesn't have a thumbnail.
     */
    public byte[] getJpegThumbnail(MtpObjectInfo objectInfo) {
        // Requires a successful open(), since mtpDevice is used here without a null check.
        return mtpDevice.getThumbnail(objectInfo.getObjectHandle());
    }
    
    public byte[] getJpegPhoto(MtpObjectInfo objectInfo) {
        int handle = objectInfo.getObjectHandle();
        // The whole photo is read into memory, in a buffer sized by the compressed size from the
        // object info.
        int bufferSize = objectInfo.getCompressedSize();
        
        return mtpDevice.getObject(handle, bufferSize);
    }
    
    public boolean copyJpegPhoto(MtpObjectInfo objectInfo, String copyToFile) {
        int handle = objectInfo.getObjectHandle();
        
        // Writes the object straight to copyToFile without loading it into memory.
        return mtpDevice.importFile(handle, copyToFile);
    }
}
