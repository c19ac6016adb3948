package kd.epm.epbs.business.spi.inet;

/** Stand-in for the base library's plug-in provider marker interface. */
public interface InetPluginProviderService<A, B> {
}
