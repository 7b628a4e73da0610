/*
 * Checked exception that carries only a message, handed to Exception's constructor.
 */
package ir.torratro.iranweather.api;

public class WeatherException extends Exception {
    public WeatherException(String text) {
        super(text);
    }
}
