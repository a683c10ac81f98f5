/*
 * Checks that DeviceInfoBuilder's chained calls give one DeviceInfo per value in call order.
 * cliAccess adds two entries, user then password, and end() returns the list.
 */
package br.com.pelretra.adapter;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DeviceInfoBuilderTest {

    @Test
    void chamadasEncadeadasDaoAsEntradasNaOrdemDasChamadas() {
        List<DeviceInfo> info = new DeviceInfoBuilder()
                .deviceIP("127.0.0.1")
                .snmpCommunityRead("leitura").snmpCommunityWrite("escrita")
                .cliAccess("admin", "senha")
                .telnetPort("23")
                .end();

        // Types and texts are compared as separate lists, so a failure shows which of the two
        // differs.
        assertEquals(List.of(TipoDeviceInfo.IP, TipoDeviceInfo.SNMP_COMMUNITY_READ, TipoDeviceInfo.SNMP_COMMUNITY_WRITE,
                TipoDeviceInfo.CLI_USER, TipoDeviceInfo.CLI_PW, TipoDeviceInfo.TELNET_PORT),
                info.stream().map(DeviceInfo::getTipo).collect(Collectors.toList()));
        assertEquals(List.of("127.0.0.1", "leitura", "escrita", "admin", "senha", "23"),
                info.stream().map(DeviceInfo::getTexto).collect(Collectors.toList()));
    }
}
