package com.zalvalor.eguide.eguide;

import com.zalvalor.eguide.api.ApiManager;
import com.zalvalor.eguide.api.Backend;

import java.util.HashSet;
import java.util.Set;

// Knows which back end serves the eGuides and which eGuides are drafts.
public class EGuideManager {
    private final ApiManager apiManager;
    private final Set<String> draftEGuides = new HashSet<>();

    public EGuideManager(ApiManager apiManager) {
        this.apiManager = apiManager;
    }

    public Backend getBackend() {
        return apiManager.getCurrentBackend();
    }

    // The eGuides whose draft is loaded instead of their current version.
    public Set<String> getDraftEGuides() {
        return draftEGuides;
    }

    public boolean isDraftEGuide(String eGuideSlug) {
        return draftEGuides.contains(eGuideSlug);
    }

    // Thrown when a screen needs an eGuide but none was selected.
    public static class NoSelectedEGuide extends RuntimeException {
        public NoSelectedEGuide() {
            super("No eGuide selected");
        }
    }
}
