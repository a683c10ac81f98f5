/*
 * Collects DeviceInfo entries, each a type plus a text, into one list in call order through
 * chained calls. After snmpCommunityRead the chain moves to CommunityStep, whose only choices are
 * snmpCommunityWrite, which returns to the builder, or end. Both views share the same list.
 */
package br.com.pelretra.adapter;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoBuilder {

	private CommunityStep writerCommunity = new CommunityStep();

	private List<DeviceInfo> info;

	public DeviceInfoBuilder() {
		this.info = new ArrayList<>();
	}

	/**
	 * Este método pode ser ignorado, caso não queira usar para encadear métodos.
	 * É possível concatenar e retorna o objeto com a lista de DeviceInfo
	 *
	 * @return Retorna uma lista de DeviceInfo
	 */
	public List<DeviceInfo> end() {
		// Returns the live list, so later calls on the builder still change what the caller holds.
		return this.info;
	}

	private DeviceInfoBuilder build() {
		return this;
	}

	public DeviceInfoBuilder deviceIP(String texto) {
		DeviceInfo device = new DeviceInfo();
		device.setTipo(TipoDeviceInfo.IP);
		device.setTexto(texto);
		info.add(device);
		return build();
	}

	/**
	 * Returns the single CommunityStep held by this builder, not a new one, so its calls always
	 * add to this builder's list.
	 */
	public CommunityStep snmpCommunityRead(String texto) {
		DeviceInfo device = new DeviceInfo();
		device.setTipo(TipoDeviceInfo.SNMP_COMMUNITY_READ);
		device.setTexto(texto);
		info.add(device);
		return writerCommunity;
	}

	public class CommunityStep {

		public DeviceInfoBuilder snmpCommunityWrite(String texto) {
			DeviceInfo device = new DeviceInfo();
			device.setTipo(TipoDeviceInfo.SNMP_COMMUNITY_WRITE);
			device.setTexto(texto);
			info.add(device);
			return build();
		}

		public List<DeviceInfo> end() {
			return info;
		}
	}

	/**
	 * Adds two entries, CLI_USER then CLI_PW. Repeated calls append duplicates rather than
	 * replacing earlier ones.
	 */
	public DeviceInfoBuilder cliAccess(String user, String password) {
		DeviceInfo device = new DeviceInfo();
		device.setTipo(TipoDeviceInfo.CLI_USER);
		device.setTexto(user);
		info.add(device);

		device = new DeviceInfo();
		device.setTipo(TipoDeviceInfo.CLI_PW);
		device.setTexto(password);
		info.add(device);
		return build();
	}


	public DeviceInfoBuilder telnetPort(String texto) {
		DeviceInfo device = new DeviceInfo();
		device.setTipo(TipoDeviceInfo.TELNET_PORT);
		device.setTexto(texto);
		info.add(device);
		return build();
	}

}
