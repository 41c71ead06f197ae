/*
 * Parses the speech recogniser's error reply with Gson into nested Response and Error objects.
 */
package com.music.wortkhjy.cut.entity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * The speech recogniser's error answer: {"response":{"error":{"message":"..."}}}.
 */
public class TextModel {
    private Response response;

    /**
     * Returns null when the text is not such JSON.
     */
    public static TextModel getGsonModel(String json) {
        try {
            // Gson leaves missing fields null, so well-formed JSON of a different shape still
            // returns a model. Its response, or that response's error, may be null, so callers
            // must check each level.
            return new Gson().fromJson(json, TextModel.class);
        } catch (JsonSyntaxException e) {
            // Only a syntax error gives null here.
            return null;
        }
    }

    public Response getResponse() {
        return response;
    }

    public static class Response {
        private Error error;

        public Error getError() {
            return error;
        }
    }

    public static class Error {
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
