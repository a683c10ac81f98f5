/*
 * Holds one typed entry, a TipoDeviceInfo and its text; the builder test shows chained calls yield
 * these entries in call order.
 */
package br.com.pelretra.adapter;

/**
 * Uma entrada da lista montada pelo DeviceInfoBuilder.
 */
public class DeviceInfo {

	private TipoDeviceInfo tipo;
	private String texto;

	public TipoDeviceInfo getTipo() {
		return tipo;
	}

	public void setTipo(TipoDeviceInfo tipo) {
		this.tipo = tipo;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}
}
