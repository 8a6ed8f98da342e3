/*
 * Callback interface; RecognizerTask calls onPartialResults with the hypothesis under key "hyp".
 */
package com.ralvedor.vampLite;

import android.os.Bundle;

public interface RecognitionListener {

    void onPartialResults(Bundle b);
    
    void onResults(Bundle b);

    void onError(int error);
}
