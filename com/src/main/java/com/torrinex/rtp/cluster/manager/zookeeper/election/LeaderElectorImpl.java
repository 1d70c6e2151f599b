package com.torrinex.rtp.cluster.manager.zookeeper.election;

import com.torrinex.rtp.cluster.manager.zookeeper.ZookeeperOperations;
import com.torrinex.rtp.cluster.manager.zookeeper.election.master.MasterManager;

import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;
import org.apache.curator.utils.ThreadUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Election through a Curator LeaderLatch: the master starts the target and publishes the master
 * node; on losing mastership (connection suspended or session lost) the target is stopped.
 */
public class LeaderElectorImpl implements LeaderElector {
    private static final Logger LOGGER = LoggerFactory.getLogger(LeaderElectorImpl.class);

    private final ElectionStateFactory electionStateFactory;
    private final MasterElectionTarget target;
    private final MasterManager masterManager;
    private final boolean waitForMaster;

    /**
     * @param zkDao the session the election runs on, the one electionStateFactory was built with
     * @param waitForMaster true: initialize() returns only once this node is master
     */
    public LeaderElectorImpl(ZookeeperOperations zkDao, ElectionStateFactory electionStateFactory,
                             MasterElectionTarget target, MasterManager masterManager, boolean waitForMaster) {
        this.electionStateFactory = electionStateFactory;
        this.target = target;
        this.masterManager = masterManager;
        this.waitForMaster = waitForMaster;
    }

    @Override
    public void initialize() {
        final String path = electionStateFactory.getElectionPath();
        LeaderLatch leaderLatch = electionStateFactory.createLeaderLatch();
        // callbacks run in order on their own daemon thread, not on the ZooKeeper event thread
        leaderLatch.addListener(new LeaderLatchListener() {
            @Override
            public void isLeader() {
                LOGGER.info("elected master at {}", path);
                if (!target.isRunning()) {
                    target.start();
                }
                masterManager.becomeMaster();
            }

            @Override
            public void notLeader() {
                LOGGER.info("no longer master at {}", path);
                if (target.isRunning()) {
                    target.stop();
                }
                masterManager.resignMaster();
            }
        }, ThreadUtils.newSingleThreadExecutor("LeaderElector"));
        try {
            leaderLatch.start();
            if (waitForMaster) {
                leaderLatch.await();
            }
        } catch (Exception e) {
            throw new IllegalStateException("join election at " + path + " failed", e);
        }
    }
}
