/*
 * Runs two watchdogs for one Connection. reset restarts a 300-second countdown that disconnects
 * the connection, so each call pushes the disconnect out again; of starts the first countdown.
 * timeOut restarts a 30-second check of the latest printout against the awaited texts. Both are
 * synchronized and swap in a fresh Timer, since a cancelled Timer cannot schedule again.
 */
package br.com.pelretra.adapter;

import br.com.pelretra.adapter.connection.Connection;
import br.com.pelretra.adapter.connection.TextToWait;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionTimer {

	private Connection connection;
	private Timer timer = new Timer();
	private Timer timerOut = new Timer();
	private static final Long SHUTDOWN_SECONDS = 300L;
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Each connection's timer has its own flag. It is set once a 30-second check finds an
	 * awaited text missing.
	 */
	public volatile boolean sairDoLooping = false;

	public static ConnectionTimer of(Connection connection) {
		ConnectionTimer connectionTimer = new ConnectionTimer();
		connectionTimer.connection = connection;
		connectionTimer.reset();
		return connectionTimer;
	}

	public synchronized void reset() {
		try {
			this.timer.cancel();
		} catch (Exception e) {
		} finally {
			this.timer = new Timer();
			this.timer.schedule(new TimerTask() {
				@Override
				public void run() {

					// A connection already closed naturally is left alone, and any failure from
					// disconnect is swallowed so the timer thread does not die.
					boolean fechada = connection.isFoiFechadaNaturalmente();
					if(fechada){
						return;
					}

					try {
						connection.disconnect();
					} catch (Exception e) {
					}
				}
			}, SHUTDOWN_SECONDS * 1000);
		}
	}

	/**
	 * Agenda, para daqui a 30 segundos, o registro do texto esperado que não apareceu no último printout.
	 */
	public synchronized void timeOut(String ultimoPrintout, TextToWait[] textsToWait) {
		try {
			this.timerOut.cancel();
		} catch (Exception e) {
		} finally {
			this.timerOut = new Timer();
			this.timerOut.schedule(new TimerTask() {
				@Override
				public void run() {

					String ficouEsperandoPor	= "";
					String paginacao 			= "....press ENTER to next line";
					boolean ficouEsperandoPorAlgo = false;

					// A missing printout, or one still showing the paging prompt, is not treated
					// as a stall.
					if(ultimoPrintout == null || ultimoPrintout.contains(paginacao)){
						return;
					}

					// Only the first text that is neither empty nor the paging prompt is checked,
					// because the break runs whether it matched or not. Example: texts "",
					// "login:", "#" with a printout lacking "login:" flag "login:" and never look
					// at "#".
					for (TextToWait textToWait : textsToWait) {
						if(textToWait.getText().contains(paginacao) || textToWait.getText().isEmpty()){
							continue;
						}
						if(!compararTexto(ultimoPrintout, textToWait.getText(), textToWait.isRegex())){
							ficouEsperandoPor 		= textToWait.getText();
							ficouEsperandoPorAlgo 	= true;
						}
						break;
					}

					if(ficouEsperandoPorAlgo){
						sairDoLooping = true;
						log.error("Ultimo printout: \n" + "\u001B[33m" + ultimoPrintout + "\u001B[0m");
						log.error("Ficou esperando por : "+"\u001B[31m" + ficouEsperandoPor + "\u001B[0m");
					}

				}
			}, 1000 * 30);
		}
	}

	public boolean compararTexto(String texto, String comparacao, boolean usarExpressaoRegular){
		// Regex mode uses find, so the pattern may match anywhere in the text, and the pattern is
		// compiled again on each call.
		if(usarExpressaoRegular){
			Pattern pattern = Pattern.compile(comparacao);
			Matcher matcher = pattern.matcher(texto);
			return matcher.find();
		}
		return texto.contains(comparacao);
	}
}
