// Stand-in for Bukkit's Permission: Redeem only declares a field of it.
package org.bukkit.permissions;

public class Permission
{
}
