/*
 * Returns a Bearer header value built from the first line of a file, which is reread on every call
 * and resolved against the process working directory.
 */
package br.com.pelretra.adapter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.stereotype.Service;

@Service
public class AutorizadorService {

    public String conseguirTokenAutorizacao() {
        try {
           Path path = Paths.get("src/main/resources/teste");

           // An empty file makes get(0) throw IndexOutOfBoundsException, which escapes the
           // IOException catch.
           String token = "Bearer " + Files.readAllLines(path).get(0);

           return token;
        } catch (IOException e) {
            throw new RuntimeException("arquivo não existe ainda");
        }
    }
}
