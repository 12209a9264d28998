package ui.settings;

import app.device.DeviceFileRequest;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.serial.DeviceServiceClient;

/**
 * Each fragment owns one DeviceServiceClient, created and connected in onCreate and disconnected
 * in onDestroy.
 */
public abstract class ServiceFragment extends Fragment {

    /**
     * Null until onCreate runs. getServiceClient returns it unchecked.
     */
    protected DeviceServiceClient serviceClient;
    private DeviceFileRequest ioRequest;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Subclasses calling super.onDestroy get both the disconnect and the cancel of any pending
        // file request.
        getServiceClient().disconnectService();
        DeviceFileRequest ioRequest = this.ioRequest;
        if (ioRequest != null) {
            ioRequest.cancel();
        }
    }

    protected final DeviceServiceClient getServiceClient() {
        return serviceClient;
    }

    protected abstract DeviceServiceClient.ServiceListener createServiceListener();

    protected final void setIoRequest(DeviceFileRequest ioRequest) {
        this.ioRequest = ioRequest;
    }

    protected final void setServiceClient(DeviceServiceClient serviceClient) {
        this.serviceClient = serviceClient;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Context context = requireContext();
        DeviceServiceClient.ServiceListener listener = createServiceListener();
        DeviceServiceClient client = new DeviceServiceClient(context, listener);
        // Connected before being stored.
        client.startAndBind();
        setServiceClient(client);
    }
}
