/*
 * Holds the mutable state of one processing step: the latest printout and a running concatenation
 * of all printouts, a list of awaited texts, criteria strings, a debug buffer, a conditional flag
 * and a URI. Apart from the printout concatenation, the methods just store and return values.
 */
package br.com.pelretra.adapter;

import br.com.pelretra.adapter.connection.TextToWait;

import java.util.ArrayList;
import java.util.List;

public class EstadoProcessador {
	private String printout;
	private String regex;
	private String significado;
	private List<TextToWait> espera			= new ArrayList<>();
	private String criterioParada;
	private String criterioContinuacao;
	private StringBuilder debugger 			= new StringBuilder();
	private boolean condicaoIf	 			= false;
	private String printoutCompleto 		= "";
	private String cronosUri;

	public String getPrintout() {
		return printout;
	}

	public void setPrintout(String printout) {
		this.printout = printout;
		// A null printout clears printout but adds nothing to printoutCompleto: setPrintout("a"),
		// setPrintout(null), setPrintout("b") leave "ab".
		if(this.printout != null)
			this.printoutCompleto = this.printoutCompleto.concat(this.printout);
	}

	public String getPrintoutCompleto(){
		return this.printoutCompleto;
	}

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	public void adicionarEspera(TextToWait textToWait){
		this.espera.add(textToWait);
	}

	public void adicionarEspera(String texto){
		this.espera.add(new TextToWait(texto));
	}

	public void adicionarEspera(String texto, boolean ehRegex){
		this.espera.add(new TextToWait(texto, ehRegex));
	}

	/**
	 * Returns the live list, so changes by the caller affect estaEsperando. getEsperaArray instead
	 * gives a snapshot array sized to the list, the form ConnectionTimer.timeOut takes.
	 */
	public List<TextToWait> getEspera(){
		return this.espera;
	}

	public TextToWait[] getEsperaArray() {
		return this.espera.toArray(new TextToWait[this.espera.size()]);
	}

	public void limparListaEspera(){
		// Replaces the list rather than clearing it, so a list obtained earlier from getEspera or
		// passed to setEspera keeps its entries.
		this.espera = new ArrayList<>();
	}

	public boolean estaEsperando(){
		return this.espera.size() > 0;
	}

	public String getSignificado() {
		return significado;
	}

	public void setSignificado(String significado) {
		this.significado = significado;
	}

	public void setEspera(List<TextToWait> espera) {
		this.espera = espera;
	}

	public void setCriterioParada(String criterioParada) {
		this.criterioParada = criterioParada;
	}

	public void setCriterioContinuacao(String criterioContinuacao) {
		this.criterioContinuacao = criterioContinuacao;
	}

	public String getCriterioParada() {
		return criterioParada;
	}

	public String getCriterioContinuacao() {
		return criterioContinuacao;
	}

	public StringBuilder getDebugger() {
		return debugger;
	}

	public void setDebugger(StringBuilder debugger) {
		this.debugger = debugger;
	}

	public boolean isCondicaoIf() {
		return condicaoIf;
	}

	public void setCondicaoIf(boolean condicaoIf) {
		this.condicaoIf = condicaoIf;
	}

	public String getCronosUri() {
		return cronosUri;
	}

	public void setCronosUri(String cronosUri) {
		this.cronosUri = cronosUri;
	}
}
