// Plain stand-in for the Pangle ad SDK, written from the app's calls; it shows placeholder ads only.
package com.bytedance.sdk.openadsdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A reason for disliking an ad; it may have second-level options. */
public class FilterWord {
    private final String name;
    private final List<FilterWord> options;

    FilterWord(String name, List<FilterWord> options) {
        this.name = name;
        this.options = options == null ? Collections.<FilterWord>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(options));
    }

    public String getName() {
        return name;
    }

    public boolean hasSecondOptions() {
        return !options.isEmpty();
    }

    public List<FilterWord> getOptions() {
        return options;
    }
}
