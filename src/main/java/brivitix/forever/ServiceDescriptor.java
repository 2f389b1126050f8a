/*
 * Holds the provider list for one service, filled from registry entries of the form "host:port",
 * and picks a provider at random. It also tracks its own age, so that after ten seconds the
 * registry manager lets a single caller reload it.
 */
package brivitix.forever;

import brivitix.core.util.RandomUtil;

import java.util.ArrayList;
import java.util.List;

public class ServiceDescriptor {
    private long ctime;
    private volatile boolean isUpdating;
    private String name;
    private List<ServiceProvider> providers;

    {
        isUpdating = false;
    }

    public ServiceDescriptor(String name) {
        ctime = System.currentTimeMillis();
        this.name = name;
        this.providers = new ArrayList<>();
    }

    public boolean isNeedUpdate() {
        // Returns true at most once while no reload is flagged. From 10000 ms after creation it
        // sets isUpdating and returns true, and later calls return false until updateFailed clears
        // the flag.
        if (ctime + 10000 <= System.currentTimeMillis() && !isUpdating) {
            isUpdating = true;
            return true;
        }
        return false;
    }

    public void updateFailed() {
        isUpdating = false;
    }

    public String getName() {
        return name;
    }

    public void addServiceProvider(String serviceProviderName) {
        String[] strings = serviceProviderName.split(":");
        if (strings.length != 2) {
            throw new ForeverException(serviceProviderName, ForeverException.PROVIDER_NAME_INVALID);
        }
        final boolean[] found = {false};
        providers.forEach(provider -> {
            if (provider.getName().equals(serviceProviderName)) {
                found[0] = true;
            }
        });
        // A name already present is ignored, so each provider appears only once.
        if (!found[0]) {
            providers.add(new ServiceProvider(serviceProviderName,strings[0],Integer.parseInt(strings[1])));
        }
    }

    public void removeServiceProvider(String serviceProviderName) {
        final ServiceProvider[] found = {null};
        providers.forEach(provider -> {
            if (provider.getName().equals(serviceProviderName)) {
                found[0] = provider;
            }
        });
        if (found[0] != null) {
            providers.remove(found[0]);
        }
    }

    public ServiceProvider next() {
        if (providers.size() == 0) {
            throw new ForeverException(name, ForeverException.PROVIDER_NOT_FOUND);
        }
        // Each provider has an equal chance of being chosen.
        return providers.get(RandomUtil.getRandom().nextInt(providers.size()));
    }
}
