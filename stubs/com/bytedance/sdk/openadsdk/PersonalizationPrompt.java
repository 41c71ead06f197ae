// Plain stand-in for the Pangle ad SDK, written from the app's calls; it shows placeholder ads only.
package com.bytedance.sdk.openadsdk;

/** The "personalised ads" entry of a dislike menu. The app only carries it around. */
public class PersonalizationPrompt {
    PersonalizationPrompt() {
    }
}
