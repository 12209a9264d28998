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
     * Null until onCreate runs. getServiceMessageHandler returns it unchecked.
     */
    protected DeviceServiceClient serviceMessageHandler;
    private DeviceFileRequest ioRequest;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Subclasses calling super.onDestroy get both the disconnect and the cancel of any pending
        // file request.
        getServiceMessageHandler().disconnectService();
        DeviceFileRequest ioRequest = this.ioRequest;
        if (ioRequest != null) {
            ioRequest.cancel();
        }
    }

    protected final DeviceServiceClient getServiceMessageHandler() {
        return serviceMessageHandler;
    }

    protected abstract DeviceServiceClient.ServiceListener createServiceListener();

    protected final void setIoRequest(DeviceFileRequest ioRequest) {
        this.ioRequest = ioRequest;
    }

    protected final void setServiceMessageHandler(DeviceServiceClient serviceMessageHandler) {
        this.serviceMessageHandler = serviceMessageHandler;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Context context = requireContext();
        DeviceServiceClient.ServiceListener listener = createServiceListener();
        DeviceServiceClient client = new DeviceServiceClient(context, listener);
        // Connected before being stored.
        client.startAndBind();
        setServiceMessageHandler(client);
    }
}
