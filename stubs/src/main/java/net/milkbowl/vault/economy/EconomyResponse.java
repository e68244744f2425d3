// Stand-in for Vault's answer to a payment, which the plug-in never reads.
package net.milkbowl.vault.economy;

public class EconomyResponse
{
}
