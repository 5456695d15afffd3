// Stand-in for the nanotasks library (not served here): the work that Tasks runs off the main thread.
package com.nanotasks;

public interface BackgroundWork<T> {
    T doInBackground() throws Exception;
}
