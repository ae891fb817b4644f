/*
 * Chooses how many servers and clients a transfer of a given byte size should use, splitting the
 * data into partitions of Global.INTRANET_DIRECT_TRANSFER_FILE_SIZE bytes.
 * calculateServersAndClients returns both counts in a map under "noOfServers" and "noOfClients",
 * and also writes them into the instance fields. calculateTransferServers reads those fields, so
 * concurrent calls on one instance share them.
 */
package ixdeno.client.utils;

import java.util.HashMap;

/*
 Responsible for calculating number of servers, clients and partitions of the data
 */

public class TransfersUtil {

    /**
     * These are overwritten on every call. calculateTransferServers divides by noOfClients, which
     * is set to 6 just before it runs.
     */
    private int noOfServers = 4;
    private int noOfClients = 6;

    public HashMap<String, Integer> calculateServersAndClients(long size) {
        HashMap<String, Integer> servers_clients = new HashMap<>();

        if (size == 0) {
            noOfServers = 0;
            noOfClients = 0;
            servers_clients.put("noOfServers", noOfServers);
            servers_clients.put("noOfClients", noOfClients);
            return servers_clients;

        }else if (size <= Global.INTRANET_DIRECT_TRANSFER_FILE_SIZE) {
            noOfServers = 1;
            noOfClients = 1;
            servers_clients.put("noOfServers", noOfServers);
            servers_clients.put("noOfClients", noOfClients);
            return servers_clients;
        }

        // Partitions are the ceiling of size over the partition size, capped at 24. For example,
        // ten full partitions plus one byte make 11.
        int totalPartitions = calculateTotalPartitions(size);
        if(totalPartitions > 24) totalPartitions = 24;

        if (totalPartitions == 0) {
            noOfServers = 0;
            noOfClients = 0;
            servers_clients.put("noOfServers", noOfServers);
            servers_clients.put("noOfClients", noOfClients);
            return servers_clients;
        }

        noOfClients = 6;
        // Servers are the ceiling of partitions over 6 clients. So 11 partitions give 2 servers,
        // and the cap of 24 allows at most 4.
        noOfServers = calculateTransferServers(totalPartitions);

        servers_clients.put("noOfServers", noOfServers);
        servers_clients.put("noOfClients", noOfClients);

        return servers_clients;
    }

    private int calculateTotalPartitions(long size) {
        // Integer division plus one more partition for any remainder gives the ceiling without
        // floating point.
        int partitions = (int) (size / Global.INTRANET_DIRECT_TRANSFER_FILE_SIZE);
        size = size % Global.INTRANET_DIRECT_TRANSFER_FILE_SIZE;

        if (size > 0) {
            partitions++;
        }

        return partitions;
    }

    private int calculateTransferServers(int partitions) {
        int servers = partitions / noOfClients;
        int remainder = partitions % noOfClients;

        if (remainder > 0) {
            servers++;
        }

        return servers;
    }

}
