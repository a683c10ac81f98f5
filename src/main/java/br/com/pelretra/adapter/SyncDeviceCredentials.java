/*
 * Holds the credentials list that processa checks each command against, replacing it wholesale on
 * sync. All three methods lock the same instance, so a check never sees a list that is halfway
 * through being cleared and refilled.
 */
package br.com.pelretra.adapter;

import br.com.pelretra.adapter.connection.DeviceCredentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SyncDeviceCredentials {

    private List<DeviceCredentials> credenciais = Collections.synchronizedList(new ArrayList<>());

    public synchronized void syncDeviceCred(List<DeviceCredentials> novasCredenciais){

        this.credenciais.clear();
        this.credenciais.addAll(novasCredenciais);

    }

    public synchronized Boolean checkDeviceCred(DeviceCredentials credentials){

        return this.credenciais.contains(credentials);
    }

    public synchronized Integer sizeDeviceCred(){

        return this.credenciais.size();
    }
}
