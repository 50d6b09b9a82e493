package kd.imc.rim.common.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds an enum label with its resource id and resource project, so the label is loaded in the
 * current language each time it is read.
 */
public class MultiLangEnumBridge {

    private String description;
    private String resourceID;
    private String system;

    public MultiLangEnumBridge(String description, String resourceID, String system) {
        this.description = description;
        this.resourceID = resourceID;
        this.system = system;
    }

    /**
     * This looks the text up on every call without caching, so the result follows the language of
     * the current request.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, system);
    }
}
