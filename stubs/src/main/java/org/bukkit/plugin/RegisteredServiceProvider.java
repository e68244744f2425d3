// Stand-in for a Bukkit service registration: only its provider.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T>
{
	private final T provider;

	RegisteredServiceProvider(T provider)
	{
		this.provider = provider;
	}

	public T getProvider()
	{
		return provider;
	}
}
