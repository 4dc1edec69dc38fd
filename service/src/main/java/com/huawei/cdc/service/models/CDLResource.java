package com.huawei.cdc.service.models;

/**
 * A resource an authorization check is made for. The owner is the user that created it, or null
 * when the resource does not exist yet.
 */
public class CDLResource {

    private final ResourceType type;
    private final String name;
    private final String owner;

    public CDLResource(ResourceType type, String name, String owner) {
        this.type = type;
        this.name = name;
        this.owner = owner;
    }

    public ResourceType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }
}
